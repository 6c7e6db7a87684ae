#!/usr/bin/env bash
# Build step of each app module (see pom.xml): unpacks the module's AARs, puts their classes on the
# class path, has aapt make R and the resource apk, and tells Robolectric where both are.
# Usage: android-res.sh <module dir> <framework-res.apk>
set -euo pipefail
m=$1 t=$1/target
res=() pkgs=()
for a in "$t"/aar/test/*.aar; do
  n=$(basename "$a" .aar) d=$t/aar/unpacked/$n
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
  if [ -f "$t/aar/main/$n.aar" ]; then out=$t/classes; else out=$t/test-classes; fi
  mkdir -p "$out"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ -f "$t/aar/main/$n.aar" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$m/src/main/AndroidManifest.xml" -I "$2" -S "$m/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$(realpath "$m/src/main/AndroidManifest.xml")" \
  "$(realpath "$t/resources.ap_")" > "$t/test-classes/com/android/tools/test_config.properties"
