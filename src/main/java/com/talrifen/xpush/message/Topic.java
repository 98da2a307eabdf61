package com.talrifen.xpush.message;

import java.io.Serializable;

/**
 * A topic: its type and id. Two topics with the same type and id are equal. Its getters give the
 * JSON form {"type":...,"id":...}.
 */
public class Topic implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type;
	private String id;

	public Topic() {
	}

	public Topic(String type, String id) {
		this.type = type;
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Topic)) {
			return false;
		}
		Topic other = (Topic) obj;
		return (type == null ? other.type == null : type.equals(other.type))
				&& (id == null ? other.id == null : id.equals(other.id));
	}

	@Override
	public int hashCode() {
		return (type == null ? 0 : type.hashCode()) * 31 + (id == null ? 0 : id.hashCode());
	}

	@Override
	public String toString() {
		return "Topic [type=" + type + ", id=" + id + "]";
	}
}
