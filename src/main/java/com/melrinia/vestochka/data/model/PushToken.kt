package com.melrinia.vestochka.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import java.io.IOException

/**
 * PushToken
 */

class PushToken() : Parcelable {

    /**
     * Get token
     */
    @SerializedName("token")
    var token: String? = null

    /**
     * Get type
     */
    @SerializedName("type")
    var type: TypeEnum? = null

    /**
     * get sign
     */
    @SerializedName("sign")
    var sign: String? = null

    /**
     * Gets or Sets type
     */
    @JsonAdapter(TypeEnum.Adapter::class)
    enum class TypeEnum(val value: String) {
        /**
         * The string value is what goes on the JSON wire, not the constant name. Matching in
         * fromValue is exact and case-sensitive, so "firebase" maps to null.
         */
        FIREBASE("Firebase"),
        APNS("APNs"),
        MQTT("MQTT");

        override fun toString(): String {
            return value
        }

        /**
         * Serializes each constant as its value string. Reading returns null for an unrecognised
         * string instead of throwing.
         */
        class Adapter : TypeAdapter<TypeEnum>() {
            @Throws(IOException::class)
            override fun write(jsonWriter: JsonWriter, enumeration: TypeEnum) {
                jsonWriter.value(enumeration.value)
            }

            @Throws(IOException::class)
            override fun read(jsonReader: JsonReader): TypeEnum? {
                val value = jsonReader.nextString()
                return TypeEnum.fromValue(value)
            }
        }

        companion object {
            /**
             * Scans all constants and returns null when no value matches, including for an empty
             * string.
             */
            fun fromValue(text: String): TypeEnum? {
                for (b in TypeEnum.values()) {
                    if (b.value == text) return b
                }
                return null
            }
        }
    }

    /**
     * Reads token, type and sign in the same order that writeToParcel writes them. Changing the
     * order on one side puts values into the wrong fields.
     */
    private constructor(input: Parcel) : this() {
        this.token = input.readValue(javaClass.classLoader) as String?
        this.type = input.readValue(javaClass.classLoader) as TypeEnum?
        this.sign = input.readValue(javaClass.classLoader) as String?
    }

    /**
     * Set token
     * @param token
     */
    fun token(token: String) {
        this.token = token
    }

    /**
     * Set type
     * @param type
     */
    fun type(type: TypeEnum) {
        this.type = type
    }

    /**
     * Set sign
     * @param sign
     */
    fun sign(sign: String?) {
        this.sign = sign
    }

    /**
     * function to turn this entity into a readable string object
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("class PushToken {\n")

        sb.append("    token: ").append(toIndentedString(token)).append("\n")
        sb.append("    type: ").append(toIndentedString(type)).append("\n")
        sb.append("    sign: ").append(toIndentedString(sign)).append("\n")
        sb.append("}")
        return sb.toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * type goes through writeValue, which stores the enum as a Serializable. This order is what
     * the Parcel constructor expects.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeValue(this.token)
        out.writeValue(this.type)
        out.writeValue(this.sign)
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        // A subclass instance never equals a PushToken, and a null argument yields false.
        if (obj?.javaClass != javaClass) {
            return false
        }
        val other = obj as PushToken
        if (this.token != other.token) {
            return false
        }
        if (this.type != other.type) {
            return false
        }
        if (this.sign != other.sign) {
            return false
        }
        return true
    }

    /**
     * Hashes the same three fields that equals compares, and a null field adds 0. Example: token
     * "a" with type and sign null gives 97 * 31 * 31 = 93217.
     */
    override fun hashCode(): Int {
        var result = if (this.token == null) 0 else this.token.hashCode()
        result = 31 * result + if (this.type == null) 0 else this.type.hashCode()
        result = 31 * result + if (this.sign == null) 0 else this.sign.hashCode()
        return result
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private fun toIndentedString(o: Any?): String {

        if (o == null) {
            return "null"
        }
        // Example: "x\ny" becomes "x\n    y", keeping nested lines indented under the field name.
        return o.toString().replace("\n", "\n    ")
    }

    companion object {
        /**
         * Access an instance of this POJO object for Parcelable services...
         * will also be referenced by helper intent methods (i.e. putExtra(), getParcelableExtra(), etc)
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PushToken> = object : Parcelable.Creator<PushToken> {

            /**
             * get a new instance of the PushToken class
             * from the supplied Parcel
             *
             * @param input
             * Parcel previously given to you during writeToParcel()
             */
            override fun createFromParcel(input: Parcel): PushToken {
                return PushToken(input)
            }

            /**
             * get an array of PushToken objects of
             * the size requested
             *
             * @param size
             * size of array requested
             * @return array of size requested PushToken objects
             */
            override fun newArray(size: Int): Array<PushToken?> {
                return arrayOfNulls<PushToken>(size)
            }
        }
    }
}
