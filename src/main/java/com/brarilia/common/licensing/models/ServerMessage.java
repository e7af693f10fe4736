/*
 * Gson-mapped server message with path, verb, sender, payload and acp fields; getPayloadId walks
 * the nested payload down to its data id.
 */
package com.brarilia.common.licensing.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class ServerMessage implements GSONModel {
	@SerializedName("path")
	private String path;

	@SerializedName("verb")
	private String verb;

	@SerializedName("sender")
	private String sender;

	@SerializedName("payload")
	private Payload payload;

	@SerializedName("acp")
	private String acp;

	/**
	 * Returns null when either the payload or its data object was absent from the JSON.
	 */
	public String getPayloadId() {
		if (this.payload != null && this.payload.data != null) {
			return this.payload.data.id;
		}
		return null;
	}

	private class Payload implements GSONModel {
		@SerializedName("data")
		PayloadData data;

		private class PayloadData implements GSONModel {
			@SerializedName("id")
			String id;
			@SerializedName("type")
			String type;
		}
	}
}
