package io.bridetor.singularity_sdk_android.utils

import com.google.gson.Gson

internal object ErrorObjectsToJson {
    fun <T> objectToJson(obj: T?): String {
        if(obj == null)
            // Null gives the literal "NULL", not Gson's lowercase "null".
            return "NULL"
        return try {
            val gson = Gson()
            gson.toJson(obj)
        } catch (e: Exception) {
            // Fall back to the plain string form if serialization fails
            obj.toString()
        }
    }
}
