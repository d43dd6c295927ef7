/*
 * Plain holder for one stored message: IDs, timestamp, text and read flag, filled through setters
 * and read through getters; the ID setter is package-private, so only code in this storage package
 * can assign it.
 */
package com.pelvador.ilib.storage;

public class MessageRecord {
	private long id;
	private long date;
	private long senderId;
	private long receiverId;
	private String message;
	private boolean read;

	public MessageRecord() {
	}

	public long getDate() {
		return date;
	}

	/**
	 * Never returns null: an unset or null message reads as an empty string, though toString
	 * prints the raw field.
	 */
	public String getMessage() {
		return message == null ? "" : message;
	}

	public long getId() {
		return id;
	}

	public long getReceiverId() {
		return receiverId;
	}

	public long getSenderId() {
		return senderId;
	}

	public boolean isRead() {
		return read;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	void setId(long id) {
		this.id = id;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setReceiverId(long receiverId) {
		this.receiverId = receiverId;
	}

	public void setSenderId(long senderId) {
		this.senderId = senderId;
	}

	@Override
	public String toString() {
		// Labels run straight into the previous value with no separator, so id 5 and date 0 start
		// the text as ID:5Date:0.
		StringBuilder builder = new StringBuilder();
		builder.append("ID:").append(this.id);
		builder.append("Date:").append(this.date);
		builder.append("SenderID:").append(this.senderId);
		builder.append("ReceiverID:").append(this.receiverId);
		builder.append("Message: ").append(this.message);
		builder.append("Read: ").append(this.read);
		return builder.toString();
	}
}
