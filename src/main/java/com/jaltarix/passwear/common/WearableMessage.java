/*
 * Carries one signed message, made of guid, message type, payload and signature, and flattens it
 * to four strings in an Android Parcel so it can cross processes inside a Bundle. writeToParcel
 * and the private Parcel constructor must keep the same field order, and CREATOR is what Android
 * calls to rebuild it.
 */
package com.jaltarix.passwear.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A signed message between the handheld and the wearable. It travels in a Bundle under
 * "wearableMsg".
 */
public class WearableMessage implements Parcelable {

	private String guid;
	private Crypto.MessageType type;
	private String payload;
	private String signature;

	public WearableMessage() {}

	private WearableMessage(Parcel in) {
		guid = in.readString();
		String typeName = in.readString();
		// A null name stays null; a name that MessageType lacks makes valueOf throw
		// IllegalArgumentException.
		type = typeName != null ? Crypto.MessageType.valueOf(typeName) : null;
		payload = in.readString();
		signature = in.readString();
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public Crypto.MessageType getType() {
		return type;
	}

	public void setType(Crypto.MessageType type) {
		this.type = type;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(guid);
		// Written by name so that the reading side can map it back with valueOf.
		dest.writeString(type != null ? type.name() : null);
		dest.writeString(payload);
		dest.writeString(signature);
	}

	public static final Creator<WearableMessage> CREATOR = new Creator<WearableMessage>() {
		@Override
		public WearableMessage createFromParcel(Parcel in) {
			return new WearableMessage(in);
		}

		@Override
		public WearableMessage[] newArray(int size) {
			return new WearableMessage[size];
		}
	};
}
