package com.melrinia.vestochka.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * NotificationInfo
 */

class NotificationInfo() : Parcelable {

    /**
     * Get mimeType
     */
    @SerializedName("mime")
    var mimeType: String? = null

    /**
     * Get id
     */
    @SerializedName("id")
    var id: Long? = null

    /**
     * Get senderId
     */
    @SerializedName("senderId")
    var senderId: Long? = null

    /**
     * Get acceptTime
     */
    @SerializedName("acceptTime")
    var acceptTime: Long? = null

    /**
     * Get deliveryTime
     */
    @SerializedName("deliveryTime")
    var deliveryTime: Long? = null

    /**
     * Get content
     */
    @SerializedName("content")
    var content: String? = null

    /**
     * Get encryptedContent
     */
    @SerializedName("encryptedContent")
    var encryptedContent: String? = null

    /**
     * Get encrypt
     */
    @SerializedName("encrypted")
    var encrypt: Boolean? = null

    /**
     * Reads the fields in exactly the order writeToParcel writes them: id, senderId, acceptTime,
     * deliveryTime, content, encrypt, encryptedContent, mimeType. Reordering either side shifts every
     * later value into the wrong field.
     */
    private constructor(input: Parcel) : this() {
        // The nullable casts let a null written by writeValue come back as null.
        this.id = input.readValue(javaClass.classLoader) as Long?
        this.senderId = input.readValue(javaClass.classLoader) as Long?
        this.acceptTime = input.readValue(javaClass.classLoader) as Long?
        this.deliveryTime = input.readValue(javaClass.classLoader) as Long?
        this.content = input.readValue(javaClass.classLoader) as String?
        this.encrypt = input.readValue(javaClass.classLoader) as Boolean?
        this.encryptedContent = input.readValue(javaClass.classLoader) as String?
        this.mimeType = input.readValue(javaClass.classLoader) as String?
    }

    /**
     * Set id
     * @param id
     */
    fun id(id: Long?) {
        this.id = id
    }

    /**
     * Set senderId
     * @param senderId
     */
    fun senderId(senderId: Long?) {
        this.senderId = senderId
    }

    /**
     * Set acceptTime
     * @param acceptTime
     */
    fun acceptTime(acceptTime: Long?) {
        this.acceptTime = acceptTime
    }

    /**
     * Set deliveryTime
     * @param deliveryTime
     */
    fun deliveryTime(deliveryTime: Long?) {
        this.deliveryTime = deliveryTime
    }

    /**
     * Set content
     * @param content
     */
    fun content(content: String) {
        this.content = content
    }

    /**
     * Set encryptedContent
     * @param encryptedContent
     */
    fun encryptedContent(encryptedContent: String) {
        this.encryptedContent = encryptedContent
    }

    /**
     * Set encrypt
     * @param encrypt
     */
    fun encrypt(encrypt: Boolean) {
        this.encrypt = encrypt
    }

    fun mimeType(mimeType: String) {
        this.mimeType = mimeType
    }

    /**
     * function to turn this entity into a readable string object
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("class NotificationInfo {\n")

        // Fields go through toIndentedString so that a multi-line value stays indented inside this
        // block.
        sb.append("    id: ").append(toIndentedString(this.id)).append("\n")
        sb.append("    senderId: ").append(toIndentedString(this.senderId)).append("\n")
        sb.append("    acceptTime: ").append(toIndentedString(this.acceptTime)).append("\n")
        sb.append("    deliveryTime: ").append(toIndentedString(this.deliveryTime)).append("\n")
        sb.append("    content: ").append(toIndentedString(this.content)).append("\n")
        sb.append("    encryptedContent: ").append(toIndentedString(this.encryptedContent)).append("\n")
        sb.append("    encrypt: ").append(toIndentedString(this.encrypt)).append("\n")
        sb.append("}")
        return sb.toString()
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * save this entity to the supplied parcel
     * @param out
     * @param flags
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        // writeValue tags each value with its type, so boxed Long and Boolean values and nulls can
        // be told apart when read back. This order is the contract with the Parcel constructor.
        out.writeValue(this.id)
        out.writeValue(this.senderId)
        out.writeValue(this.acceptTime)
        out.writeValue(this.deliveryTime)
        out.writeValue(this.content)
        out.writeValue(this.encrypt)
        out.writeValue(this.encryptedContent)
        out.writeValue(this.mimeType)
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        // Comparing runtime classes rather than using "is" means a subclass instance never equals
        // a base instance. A null argument returns false because null?.javaClass is null.
        if (obj?.javaClass != javaClass) {
            return false
        }
        val other = obj as NotificationInfo
        // On nullable boxed values, != calls equals, so two null ids count as equal.
        if (this.id != other.id) {
            return false
        }
        if (this.senderId != other.senderId) {
            return false
        }
        if (this.acceptTime != other.acceptTime) {
            return false
        }
        if (this.deliveryTime != other.deliveryTime) {
            return false
        }
        if (this.content != other.content) {
            return false
        }
        if (this.mimeType != other.mimeType) {
            return false
        }
        if (this.encrypt != other.encrypt) {
            return false
        }
        if (this.encryptedContent != other.encryptedContent) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Uses the same eight fields that equals compares, so equal objects hash equally, and a
        // null field adds 0. Example: with only id = 1 set, the result is 31^7 = 27512614111,
        // which wraps silently to 1742810335 in Int.
        var result = if (this.id == null) 0 else this.id.hashCode()
        result = 31 * result + if (this.senderId == null) 0 else this.senderId.hashCode()
        result = 31 * result + if (this.acceptTime == null) 0 else this.acceptTime.hashCode()
        result = 31 * result + if (this.deliveryTime == null) 0 else this.deliveryTime.hashCode()
        result = 31 * result + if (this.content == null) 0 else this.content.hashCode()
        result = 31 * result + if (this.mimeType == null) 0 else this.mimeType.hashCode()
        result = 31 * result + if (this.encrypt == null) 0 else this.encrypt.hashCode()
        result = 31 * result + if (this.encryptedContent == null) 0 else this.encryptedContent.hashCode()
        return result
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private fun toIndentedString(o: Any?): String {

        // A null value prints as the literal text "null".
        if (o == null) {
            return "null"
        }
        // Example: "a\nb" becomes "a\n    b", so continuation lines line up under the field.
        return o.toString().replace("\n", "\n    ")
    }

    companion object {
        /**
         * Access an instance of this POJO object for Parcelable services...
         * will also be referenced by helper intent methods (i.e. putExtra(), getParcelableExtra(), etc)
         */
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationInfo> = object : Parcelable.Creator<NotificationInfo> {

            /**
             * get a new instance of the NotificationInfo class
             * from the supplied Parcel
             *
             * @param input
             * Parcel previously given to you during writeToParcel()
             */
            override fun createFromParcel(input: Parcel): NotificationInfo {
                return NotificationInfo(input)
            }

            /**
             * get an array of NotificationInfo objects of
             * the size requested
             *
             * @param size
             * size of array requested
             * @return array of size requested NotificationInfo objects
             */
            override fun newArray(size: Int): Array<NotificationInfo?> {
                // The array starts filled with nulls, and the caller populates it.
                return arrayOfNulls<NotificationInfo>(size)
            }
        }
    }
}
