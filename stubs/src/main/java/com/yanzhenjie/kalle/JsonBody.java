/*
 * Replacement for the Kalle HTTP client, which no registry serves: a request body of JSON text.
 */
package com.yanzhenjie.kalle;

public class JsonBody {
    final String json;

    public JsonBody(String json) {
        this.json = json;
    }
}
