/*
 * A Gson adapter that turns the error "data" member into a Data object, whether the server sends
 * it as a plain string or as a JSON object. gson must be assigned, either through the secondary
 * constructor or directly, before read or write runs, because it is lateinit.
 */
package com.lantavia.karma.http.response

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

internal class ErrorDataAdapter() : TypeAdapter<ResponseBody.ErrorResponse.Data>() {
    lateinit var gson: Gson

    constructor(gson: Gson) : this() {
        this.gson = gson
    }

    override fun write(out: JsonWriter?, value: ResponseBody.ErrorResponse.Data?) {
        // The value is first serialized to a complete JSON text, and that text is then written as
        // a raw nested value, not as a string token.
        out?.jsonValue(gson.toJson(value))
    }

    override fun read(reader: JsonReader?): ResponseBody.ErrorResponse.Data {

        // A null reader makes peek() yield null, so it falls to the else branch and returns an
        // empty Data.
        return when (reader?.peek()) {
            // A bare string such as "quota exceeded" becomes a Data whose message is that string
            // and whose other fields stay null.
            JsonToken.STRING -> return ResponseBody.ErrorResponse.Data().apply {
                message = reader.nextString()
            }
            JsonToken.BEGIN_OBJECT -> {
                gson.fromJson(reader, ResponseBody.ErrorResponse.Data::class.java)
            }
            else -> {
                reader?.skipValue()
                ResponseBody.ErrorResponse.Data()
            }
        }
    }
}
