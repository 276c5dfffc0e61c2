package kr.pelvara.common.room

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import kr.pelvara.common.Gender

/**
 * A one-to-one room and the partner in it. RoomActivity is opened with one under [KEY].
 * master is true for the user who opened the room; the other side must allow it first.
 */
@Keep
data class RoomDto(
        val roomId: Long,
        val userId: Long,
        val nickname: String,
        val avatarLink: String?,
        val gender: Gender,
        val otherFcmToken: String?,
        val otherClientType: String?,
        var allow: Boolean,
        val master: Boolean
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(roomId)
        parcel.writeLong(userId)
        parcel.writeString(nickname)
        parcel.writeString(avatarLink)
        parcel.writeString(gender.name)
        parcel.writeString(otherFcmToken)
        parcel.writeString(otherClientType)
        parcel.writeInt(if (allow) 1 else 0)
        parcel.writeInt(if (master) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<RoomDto> {

        const val KEY = "key.room.dto"

        override fun createFromParcel(parcel: Parcel): RoomDto = RoomDto(
                parcel.readLong(),
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString(),
                Gender.valueOf(parcel.readString()!!),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() == 1,
                parcel.readInt() == 1
        )

        override fun newArray(size: Int): Array<RoomDto?> = arrayOfNulls(size)
    }
}
