#!/usr/bin/env bash
# ./run.sh test                     builds both apps and runs every test
# ./run.sh start one|two [SHIPID SELECTSHIP TOTALSHIP SECONDS]
#                                   starts cleanshipone or cleanshiptwo in Robolectric (see README)
# Installs the Debian packages the build needs, then starts the MQTT broker and the fleet server
# from stubs/ on 127.0.0.1 for as long as it runs; ./hosts maps the apps' host names there.
set -euo pipefail
cd "$(dirname "$0")"
missing=()
for p in aapt android-framework-res unzip mosquitto; do dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p"); done
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
up() { (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null; }
up 11883 || { mosquitto -p 11883 & pids+=($!); }
up 7777 || { java stubs/fleet/FleetServer.java 7777 stubs/fleet/ships.tsv & pids+=($!); }
for i in $(seq 50); do up 11883 && up 7777 && break; sleep 0.2; done
case "${1:-}" in
  test) mvn -B test ;;
  start) mvn -B -q -pl "cleanship$2" -am test -Dtest=Host -Dsurefire.failIfNoSpecifiedTests=false \
      -DshipId="${3:-5}" -DselectShip="${4:-0}" -DtotalShip="${5:-3}" -Dseconds="${6:-30}" ;;
  *) sed -n '2,4p' "$0"; exit 2 ;;
esac
