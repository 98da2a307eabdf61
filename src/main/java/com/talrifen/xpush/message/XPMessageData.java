package com.talrifen.xpush.message;

import com.talrifen.xpush.fw.io.Servant;
import com.talrifen.xpush.service.publish.MiPlatformPublisherServant2;
import com.talrifen.xpush.util.DateTimeUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Push Message 단위 객체
 */

public class XPMessageData {

	/**
	 * Static and shared by every instance; it starts true. While it is true, parse, parseSNDR,
	 * parseSNDG and duplicate also keep decoded strings in `fields`, not only the byte buffers.
	 */
	private static AtomicBoolean debug = new AtomicBoolean(true);

	/**
	 * Set only on the copy that duplicate() returns. Together with `compiled` it makes
	 * setCharsetName, setTopic, setTopicType(String), setTopicId(String) and compileTopic return
	 * without doing anything.
	 */
	private boolean duplicated = false;
	private boolean compiled = false;
	/**
	 * One monitor per instance. It guards the string list, the byte buffers and the two flags; a
	 * duplicate gets its own lock.
	 */
	private Object compileLock = new Object();

	/**
	 * Used for every conversion between strings and bytes except the String.getBytes() calls on
	 * messageId and on fields in the Rect, Ackn, Reqd, RGST, UNRG, ADUI and UNUI writers and size
	 * methods, which use the platform default charset.
	 */
	private String charsetName;

	private Constants.Action action; // Message Action
	private String projectID;
	private String bundleID;
	private String nodeID; // Push를 발송한 sender의 아이디
	private String sessionId; // Push를 발송한 MiPlatform 사용자 세션 아이디
	private long recvTimeMilisec; // message 리시브 시간 (milliseconds)
	private String strRecvTimeMilisec; // message 리시브 시간 (yyyyMMddHHmmssSSS)
	/**
	 * Starts at -1. In this class it is only stored and returned.
	 */
	private long expirationDate = -1;
	private long recoverFailCount = 0;

	private String userId; // message 대상 user id

	private Servant providerServant;
	private MiPlatformPublisherServant2 servant;

	/**
	 * Stays null until initTopicTypeIdMap or setTopicTypIdMap runs. setTopicTypeIdMap and
	 * parseREQD put into it, so one of those two must be called first or a NullPointerException
	 * follows.
	 */
	private Map<String, Set<String>> topicTypeIdMap;

	private String messageId;

	private String topicType;
	private String topicId;
	private List<String> fields;

	/**
	 * Each buffer's range from position to limit is the encoded value. The byte getters copy that
	 * range, so callers get arrays of their own.
	 */
	private ByteBuffer BMessageId;
	private ByteBuffer BTopicType;
	private ByteBuffer BTopicId;
	/**
	 * Null until a parse method, setByteFields or compileField creates it. Most size and write
	 * methods use it without a null check.
	 */
	private List<ByteBuffer> byteFields;
	private String deviceID;

	private boolean isRuntime = false;     /*-- Runtime App 여부 --*/
	private boolean isEmergencyMessage = false; /*-- 응급 메시지인지 여부 --*/

	public void setIsRuntime( boolean isRuntime ){
		this.isRuntime = isRuntime;
	}

	public boolean getIsRuntime(){
		return this.isRuntime;
	}
/*----------------------------------------------------------
	* @Method : initTopicTypeIdMap
	* @Desc : RGST 및 UNRG 시 topicType 분류키 생성
	----------------------------------------------------------*/
	public void initTopicTypeIdMap() {
		// Replaces any earlier map, so previous type entries are dropped.
		this.topicTypeIdMap = new HashMap<String, Set<String>>();
    }
/*----------------------------------------------------------
	* @Method : setTopicTypeIdMap
	* @Desc : RGST 및 UNRG 시 topicType 과, topicId 를 key, value형식으로 저장
	----------------------------------------------------------*/
	public void setTopicTypeIdMap(String topicType, Set<String> topicId) {
		// The given set is stored as is, not copied. A second put with the same type replaces the
		// earlier set.
		this.topicTypeIdMap.put( topicType, topicId );
    }
/*----------------------------------------------------------
	* @Method : getTopicTypeIdMap
	* @Desc : RGST 및 UNRG 시 topicType 분류된 topicId 값을 return
	----------------------------------------------------------*/
	public Map getTopicTypeIdMap() {
		return this.topicTypeIdMap;
    }
/*----------------------------------------------------------
	* @Method : getTopicTypeIdMapToType
	* @Desc : RGST 및 UNRG 시 topicType을 return
	----------------------------------------------------------*/
	public Set getTopicTypeIdMapToType() {
    	// Returns the HashMap's key view, so later puts and removes on the map show through it.
    	return this.getTopicTypeIdMap().keySet();
    }
/*----------------------------------------------------------
	* @Method : getTopicTypeIdMapToId
	* @Desc : RGST 및 UNRG 시 topicType에 저장된 topicId 목록을 반환
	----------------------------------------------------------*/
	public Set getTopicTypeIdMapToId(String Type) {
    	// Returns null when the type has no entry.
    	return (Set) this.getTopicTypeIdMap().get(Type);
	}
/*----------------------------------------------------------
	* @Method : setTopicTypeIdMapRemoveType
	* @Desc : Map의 topicId 리스트가 빈 값일 때 Map Key값 제거
	----------------------------------------------------------*/
	public void setTopicTypeIdMapRemoveType(String Type) {
    	this.getTopicTypeIdMap().remove(Type);
	}
/*----------------------------------------------------------
	* @Method : setTopicTypeIdMapRemove
	* @Desc : Map의 topicId 리스트에서 topicId 제거
	----------------------------------------------------------*/
	public void setTopicTypeIdMapRemove(String Type, String Id) {
		// If the type has no entry, `id` is null and the next line throws NullPointerException.
		Set id = this.getTopicTypeIdMapToId(Type);
		id.remove(Id);
		// Removing the last id also drops the type key, so this path never leaves an empty set in
		// the map. For example, removing "x" from {"A":{"x"}} leaves an empty map.
		if(id.size() == 0) {
			this.setTopicTypeIdMapRemoveType(Type);
		}
    }

	@Override
	public String toString() {
		return "XPMessageData [charsetName=" + charsetName + ", projectID=" + projectID + ", action=" + action + ", "
				+ "nodeID=" + nodeID + ", sessionId=" + sessionId + ", recvTimeMilisec=" + recvTimeMilisec + ", "
				+ "userId=" + userId + ", topicTypeIdMap=" + topicTypeIdMap
				+ ", messageId=" + messageId + ", topicType=" + topicType + ", topicId=" + topicId + ", "
				+ "fields=" + fields + ", deviceID=" + deviceID + "]";
	}

	/**
	 * Stores the caller's map instance itself, replacing whatever initTopicTypeIdMap created.
	 */
	public void setTopicTypIdMap(Map<String, Set<String>> topicTypeIdMap){
		this.topicTypeIdMap = topicTypeIdMap;
	}

	public String getNodeID() {
		return nodeID;
	}

	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

	public Constants.Action getAction() {
		return action;
	}

	public void setAction(Constants.Action action) {
		this.action = action;
	}

	public void setAction(String pushMessageAction) {
		// Enum.valueOf throws IllegalArgumentException for a name that is not a constant, and
		// NullPointerException for null.
		this.setAction(Constants.Action.valueOf(pushMessageAction));
	}

	/**
	 * Reads the argument, not the field; print(String) passes the field. A null action throws
	 * NullPointerException.
	 */
	public String getActionString(Constants.Action action) {
		return action.name();
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
		// Keeps BMessageId in step with the string. A null messageId throws NullPointerException
		// in setBMessageId().
		this.setBMessageId();
	}

	public void generateMessageId() {
		// A random UUID string is 36 characters, so BMessageId becomes 36 bytes.
		this.messageId = UUID.randomUUID().toString();
		this.setBMessageId();
	}

	public void setBMessageId() {
		// Encoded with the platform default charset, not charsetName.
		this.setBMessageId(this.messageId.getBytes());
	}

	public void setBMessageId(byte[] messageId) {
		synchronized (this.compileLock) {
			// wrap shares the caller's array rather than copying it. mark() records position 0.
			this.BMessageId = ByteBuffer.wrap(messageId);
			this.BMessageId.mark();
		}
	}

	public byte[] getBMessageId() {
		synchronized (this.compileLock) {
			if (this.BMessageId == null)
				return null;

			// Copies only the bytes from position to limit. If the position has moved, only the
			// rest is returned.
			byte[] value = new byte[this.BMessageId.remaining()];
			System.arraycopy(this.BMessageId.array(), this.BMessageId.position(), value, 0, value.length);

			return value;
		}
	}

	public String getProjectID() {
		return projectID;
	}

	public void setProjectID(String projectID) {
		// An empty project ID is none: the message goes to the servants of every project.
		this.projectID = "".equals(projectID) ? null : projectID;
	}

	public String getBundleID() {
		return bundleID;
	}

	public void setBundleID(String bundleID) {
		this.bundleID = bundleID;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userid) {
		this.userId = userid;
	}

	public Servant getProviderServant() {

		return providerServant;
	}

	public void setProviderServant(Servant servant) {
		this.providerServant = servant;
	}

	public MiPlatformPublisherServant2 getServant() {
		return servant;
	}

	public void setServant(MiPlatformPublisherServant2 servant) {
		this.servant = servant;
	}

	public XPMessageData() {
		// Starts with an empty string list so the add and update methods work before any parse.
		// byteFields stays null.
		this.charsetName = Constants.DEFAULT_CHARSET_NAME;
		this.fields = new ArrayList();
	}

	public String getCharsetName() {
		return this.charsetName;
	}

	public void setCharsetName(String charsetName) {
		synchronized (this.compileLock) {
			// Once compiled or duplicated, a new charset would no longer match the already encoded
			// buffers, so the call is silently ignored.
			if ((this.duplicated) || (this.compiled))
				return;
			this.charsetName = charsetName;
		}
	}

	public void setTopic(String topicType, String topicId) {
		synchronized (this.compileLock) {
			if ((this.duplicated) || (this.compiled))
				return;

			this.topicType = topicType;
			this.topicId = topicId;
		}
	}

	public String getTopicType() {
		return this.topicType;
	}

	public void setTopicType(String topicType) {
		synchronized (this.compileLock) {
			if ((this.duplicated) || (this.compiled))
				return;
			this.topicType = topicType;
		}
	}

	public String getTopicId() {
		return this.topicId;
	}

	public void setTopicId(String topicId) {
		synchronized (this.compileLock) {
			if ((this.duplicated) || (this.compiled))
				return;
			this.topicId = topicId;
		}
	}

	/**
	 * Returns the live list without the lazy decoding that getFields() performs.
	 */
	public List<String> getMessages() {
		return this.fields;
	}

	public List<String> getFields() {
		// When `fields` is empty it is filled once from `byteFields`, decoded with charsetName;
		// under the lock, as one message goes to several servants at once.
		synchronized (this.compileLock) {
			if ((this.fields == null || this.fields.size() < 1) && this.byteFields != null) {
				List<ByteBuffer> byteFields = this.byteFields;
				for (ByteBuffer byteBuffer : byteFields) {
					this.addField(new String(byteBuffer.array(), byteBuffer.position(), byteBuffer.remaining(), Charset.forName(this.charsetName)));
				}
			}
		}
		// The same list is returned after the lock is released, so callers share it with this
		// object.
		return this.fields;
	}

	public void addMessage(String message) {
		synchronized (this.compileLock) {
			// addMessage and addField write to the same list. These edits change only the strings;
			// byteFields follows only after update() or compile().
			this.fields.add(message);
		}
	}

	public void addField(String field) {
		synchronized (this.compileLock) {
			this.fields.add(field);
		}
	}

	public void addMessage(int index, String message) {
		synchronized (this.compileLock) {
			// List.add(index, …) throws IndexOutOfBoundsException when index is below 0 or above
			// size.
			this.fields.add(index, message);
		}
	}

	public void addField(int index, String field) {
		synchronized (this.compileLock) {
			this.fields.add(index, field);
		}
	}

	public void updateMessage(int index, String message) {
		synchronized (this.compileLock) {
			// List.set needs 0 <= index < size, or it throws IndexOutOfBoundsException.
			this.fields.set(index, message);
		}
	}

	public void updateField(int index, String field) {
		synchronized (this.compileLock) {
			this.fields.set(index, field);
		}
	}

	public void removeMessage(int index) {
		synchronized (this.compileLock) {
			this.fields.remove(index);
		}
	}

	public void removeField(int index) {
		synchronized (this.compileLock) {
			this.fields.remove(index);
		}
	}

	public void setFields(List<String> fields) {
		synchronized (this.compileLock) {
			// The caller's list becomes the field, with no copy. A null list makes compileField
			// skip the fields, and makes the add methods throw.
			this.fields = fields;
		}
	}

	public void setIsEmergencyMessage(boolean e){
		this.isEmergencyMessage = e;
	}
	public boolean getIsEmergencyMessage(){
		return this.isEmergencyMessage;
	}

	public XPMessageData duplicate() {
		// The copy starts with its own empty list and lock. Strings are shared, and buffers are
		// duplicated so that each copy moves its own position.
		XPMessageData xpmessage = new XPMessageData();
		synchronized (this.compileLock) {
			xpmessage.charsetName = this.charsetName;
			xpmessage.topicType = this.topicType;
			xpmessage.topicId = this.topicId;
			xpmessage.messageId = this.messageId;
			xpmessage.action = this.action;
			xpmessage.nodeID = this.nodeID;
			xpmessage.userId = this.userId;
			xpmessage.projectID = this.projectID;
			// String fields are copied in debug mode or when not compiled. The byte buffers are
			// duplicated, so they share content but have their own position and mark.
			if ((XPMessageData.isDebug()) || (!this.compiled)) {
				for (String field : fields) {
					xpmessage.fields.add(field);
				}
			}
			if (this.BTopicType != null) {
				xpmessage.BTopicType = this.BTopicType.duplicate();
			}
			if (this.BTopicId != null) {
				xpmessage.BTopicId = this.BTopicId.duplicate();
			}

			if (this.byteFields != null) {
				xpmessage.byteFields = new ArrayList();
				for (ByteBuffer buffer : this.byteFields) {
					xpmessage.byteFields.add(buffer.duplicate());
				}
			}
			if (this.BMessageId != null) {
				xpmessage.BMessageId = this.BMessageId.duplicate();
			}

			// If the source was not compiled, compileTopic runs on the copy while its `duplicated`
			// flag is still false, so the topic strings are encoded into fresh buffers. Setting
			// `duplicated` afterwards locks the topic setters. The copy's fields stay uncompiled
			// strings.
			xpmessage.compiled = this.compiled;
			if (!xpmessage.compiled)
				xpmessage.compileTopic();
			xpmessage.duplicated = true;
		}

		return xpmessage;
	}

	/**
	 * Unlike setTopicType(String), this has no compiled or duplicated guard and does not touch the
	 * string.
	 */
	public void setBTopicType(byte[] topicType) {
		synchronized (this.compileLock) {

			this.BTopicType = ByteBuffer.wrap(topicType);
			this.BTopicType.mark();
		}
	}

	public byte[] getBytesBTopicType() {
		synchronized (this.compileLock) {
			if (this.BTopicType == null) {
				return null;
			}
			byte[] value = new byte[this.BTopicType.remaining()];
			System.arraycopy(this.BTopicType.array(), this.BTopicType.position(), value, 0, value.length);

			return value;
		}
	}

	public void setBTopicId(byte[] topicId) {
		synchronized (this.compileLock) {
			this.BTopicId = ByteBuffer.wrap(topicId);
			this.BTopicId.mark();
		}
	}

	public byte[] getBTopicId() {
		synchronized (this.compileLock) {
			if (this.BTopicId == null) {
				return null;
			}
			byte[] value = new byte[this.BTopicId.remaining()];
			System.arraycopy(this.BTopicId.array(), this.BTopicId.position(), value, 0, value.length);

			return value;
		}
	}

	/**
	 * Appends to any existing list rather than replacing it, so calling it twice with two fields
	 * yields four buffers. Each buffer is marked at 0.
	 */
	public void setByteFields(List<byte[]> fields) {
		synchronized (this.compileLock) {
			if (this.byteFields == null)
				this.byteFields = new ArrayList<ByteBuffer>();
			for (byte[] field : fields) {
				ByteBuffer Bfield = ByteBuffer.wrap(field);
				Bfield.mark();
				this.byteFields.add(Bfield);
			}
		}
	}

	/**
	 * Appends copies of each field's remaining bytes to the caller's list and returns that same
	 * list. If byteFields is null, the list comes back unchanged.
	 */
	public List<byte[]> getByteFields(List<byte[]> messages) {
		synchronized (this.compileLock) {
			if (this.byteFields == null) {
				return messages;
			}
			for (ByteBuffer field : this.byteFields) {
				byte[] value = new byte[field.remaining()];
				System.arraycopy(field.array(), field.position(), value, 0, value.length);

				messages.add(value);
			}
		}
		return messages;
	}

	public List<byte[]> getByteFields() {
		return this.getByteFields(new ArrayList<byte[]>());
	}

	/**
	 * Returns the buffer itself, not a duplicate. Moving its position changes what later size and
	 * write calls see.
	 */
	protected ByteBuffer getCompiledTopicType() {
		return this.BTopicType;
	}

	protected ByteBuffer getCompiledTopicId() {
		return this.BTopicId;
	}

	protected List<ByteBuffer> getCompiledMessages() {
		return this.byteFields;
	}

	boolean isCompiled() {
		return this.compiled;
	}

	boolean isDuplicated() {
		return this.duplicated;
	}

	/**
	 * Callers hold compileLock (compile, duplicate). A null topic part leaves its buffer as it
	 * was, and an unsupported charset prints the trace and also leaves the buffer as it was.
	 */
	void compileTopic() {
		if ((this.duplicated) || (this.compiled)) {
			return;
		}
		if (this.topicType != null) {
			try {
				this.BTopicType = ByteBuffer.wrap(this.topicType.getBytes(this.charsetName));
				this.BTopicType.mark();
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if (this.topicId != null) {
			try {
				this.BTopicId = ByteBuffer.wrap(this.topicId.getBytes(this.charsetName));
				this.BTopicId.mark();
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds byteFields from the strings and clears the old list first, so parsed buffers are
	 * dropped. A field whose encoding fails is skipped, which leaves byteFields shorter than
	 * fields. Example: fields ["ab","c"] in UTF-8 give buffers of 2 and 1 bytes.
	 */
	void compileField() {
		if (this.fields != null) {
			if (this.byteFields == null)
				this.byteFields = new ArrayList<ByteBuffer>();
			else
				this.byteFields.clear();
			for (String field : this.fields)
				try {
					ByteBuffer Bfield = ByteBuffer.wrap(field.getBytes(this.charsetName));
					Bfield.mark();
					this.byteFields.add(Bfield);
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		}
	}

	public void compile() {
		synchronized (this.compileLock) {
			// The order matters: compileTopic returns early once `compiled` is true, so the flag
			// is set last. A second compile() re-encodes only the fields.
			this.compileTopic();
			this.compileField();
			this.compiled = true;
		}
	}

	public void update() {
		synchronized (this.compileLock) {
			// Re-encodes the fields even after compile(); the topic cannot change by then anyway.
			this.compileField();
		}
	}

	void decompileTopic() {
		// Decodes from each buffer's current position. If the type decode throws, the id is not
		// decoded either, since both share the catch block.
		try {
			if (this.BTopicType != null) {
				this.topicType = new String(this.BTopicType.array(), this.BTopicType.position(), this.BTopicType.remaining(), this.charsetName);
			}
			if (this.BTopicId != null) {
				this.topicId = new String(this.BTopicId.array(), this.BTopicId.position(), this.BTopicId.remaining(), this.charsetName);
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	void decompileField() {
		// Returns before clearing, so the strings survive when no byte fields exist.
		if (this.byteFields == null)
			return;
		this.fields.clear();
		for (ByteBuffer Bfield : this.byteFields)
			try {
				this.fields.add(new String(Bfield.array(), Bfield.position(), Bfield.remaining(), this.charsetName));
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	}

	public void decompile() {
		synchronized (this.compileLock) {
			// Nothing to decode unless a compile or parse has run.
			if (!this.isCompiled())
				return;
			this.decompileTopic();
			this.decompileField();
		}
	}

	public void reset() {
		synchronized (this.compileLock) {
			// ByteBuffer.reset() throws InvalidMarkException on a buffer with no mark. The
			// package-level setTopicType/setTopicId overloads wrap without marking. BMessageId is
			// not reset here.
			if (this.BTopicType != null)
				this.BTopicType.reset();
			if (this.BTopicId != null)
				this.BTopicId.reset();
			if (this.byteFields != null)
				for (ByteBuffer Bfield : this.byteFields)
					if (Bfield != null)
						Bfield.reset();
		}
	}

	/**
	 * Returns the first index at or after offset that holds byte 18, 17 or -1, or -1 if there is
	 * none. For [65,17,66] with offset 0 the result is 1.
	 */
	int nextControlIndex(byte[] array, int offset) {
		int index = -1;
		for (int i = offset; i < array.length; i++) {
			if ((array[i] == 18) || (array[i] == 17) || (array[i] == -1)) {
				index = i;
				break;
			}
		}
		return index;
	}

	void setTopicType(String topicType, byte[] array, int offset, int length) {
		synchronized (this.compileLock) {
			this.topicType = topicType;
			// wrap shares the array, sets no mark and skips the compiled or duplicated guard.
			this.BTopicType = ByteBuffer.wrap(array, offset, length);
		}
	}

	void setTopicType(String topicType, ByteBuffer compiledTopicType) {
		synchronized (this.compileLock) {
			this.topicType = topicType;
			this.BTopicType = compiledTopicType;
		}
	}

	void setTopicId(String topicId, byte[] array, int offset, int length) {
		synchronized (this.compileLock) {
			this.topicId = topicId;
			this.BTopicId = ByteBuffer.wrap(array, offset, length);
		}
	}

	void setTopicId(String topicId, ByteBuffer compiledMessageId) {
		synchronized (this.compileLock) {
			this.topicId = topicId;
			this.BTopicId = compiledMessageId;
		}
	}

	int parse(byte[] array)
			throws XPMessageFormatException {
		// Chain: parse(array) -> parse(array, 0) -> parse(array, 0, true, true).
		return parse(array, 0);
	}

	int parse(byte[] array, boolean includeType, boolean includeId)
			throws XPMessageFormatException {
		return parse(array, 0, includeType, includeId);
	}

	int parse(byte[] array, int offset)
			throws XPMessageFormatException {
		return parse(array, offset, true, true);
	}


/*----------------------------------------------------------
	* @Method : parseREQD
	* @Desc : RGST, UNRG 시 reqd 메세지를 topicType, userId로 분리
	----------------------------------------------------------*/
	public int parseREQD(byte[] array, int offset, String sessionId)
	           throws XPMessageFormatException, XPMessageEOFException {
		// Layout: type bytes up to the first 17, then ids separated by 17, ending at 18 or -1. For
		// [T,17,a,17,b,-1] the map gets T -> {a,b} and 5, the terminator's index, is returned. A
		// HashSet drops repeated ids and loses their order.
		int index = offset;
		int size = 0;

		synchronized (this.compileLock) {
			String key = null;

			Set<String> messageIdSet = new HashSet<String>();

			for (int pos = index; pos < array.length; pos++) {
				if (array[pos] == 17) {
					size = pos - index;
					try {
						key = new String(array, index, size, this.charsetName);

						// Goes through the guarded setter, so on an already compiled or duplicated
						// message the string topicType is not changed, while the map entry below
						// still is.
						this.setTopicType(key);
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					index = pos;
					break;
				}
			}

			index++;

			for (int pos = index; pos < array.length; pos++) {
				if (array[pos] == 17) {
					size = pos - index;

					try {
						messageIdSet.add(new String(array, index, size, this.charsetName));
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					index = pos;
					// Jumps past the separator so that the next id starts after it. The check
					// below then tests the new position for the end of the array or a terminator.
					pos++;
					index = pos;
				}
				// Thrown only when a 17 is the last byte. If the loop simply runs out without a
				// terminator, no exception is thrown and index stays at the last id's start.
				if (pos == array.length) {
					throw new XPMessageEOFException("Bad Format - REQD : [" + new String(array) + "]");
				}
				if (array[pos] == 18 || array[pos] == -1) {
					size = pos - index;
					try {
						messageIdSet.add(new String(array, index, size, this.charsetName));
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					index = pos;
					break;
				}
			}

			// If no 17 was found for the type, key is still null and the set is stored under a
			// null key.
			this.setTopicTypeIdMap(key, messageIdSet);
		}

		this.compiled = true;
		return index;
	}



	/**
	 * Layout: messageId, 17, topicType, 17, topicId, 17, then one field up to -1. Each part is
	 * wrapped over the input array, not copied. For [m,17,t,17,i,17,f,g,-1] the field is "fg" and
	 * 8 is returned.
	 */
	int parseSNDR(byte[] array, int offset, String sessionId)
			throws XPMessageFormatException {
		int index = offset;
		int size = 0;

		synchronized (this.compileLock) {
			// nodeID takes the sessionId argument.
			this.nodeID = sessionId;

			for (int pos = index; pos < array.length; pos++) {
				if (array[pos] == 17) {
					size = pos - index;

					try {
						this.messageId = new String(array, index, size, this.charsetName);
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					this.BMessageId = ByteBuffer.wrap(array, index, size);
					this.BMessageId.mark();
					index = pos;
					break;
				}
			}
			index++;

			for (int pos = index; pos < array.length; pos++) {
				if (array[pos] == 17) {
					size = pos - index;

					try {
						this.topicType = new String(array, index, size, this.charsetName);
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					this.BTopicType = ByteBuffer.wrap(array, index, size);
					this.BTopicType.mark();
					index = pos;
					break;
				}
			}

			index++;

			for (int pos = index; pos < array.length; pos++) {
				if (array[pos] == 17) {
					size = pos - index;

					try {
						this.topicId = new String(array, index, size, this.charsetName);
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					this.BTopicId = ByteBuffer.wrap(array, index, size);
					this.BTopicId.mark();
					index = pos;
					break;
				}
			}

			index++;

			// Only -1 ends this last part, so any 17 inside it stays part of the single field.
			for (int pos = index; pos < array.length; pos++) {
				if (array[pos] == -1) {
					size = pos - index;

					// With debug off, only the byte form of the field is kept; getFields() decodes
					// it later on demand.
					if (XPMessageData.isDebug()) {
						try {
							this.fields.add(new String(array, index, size, this.charsetName));
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					ByteBuffer Bunit = ByteBuffer.wrap(array, index, size);
					Bunit.mark();
					if (this.byteFields == null) {
						this.byteFields = new ArrayList();
					}
					this.byteFields.add(Bunit);
					index = pos;
					break;
				}
			}
		}
		this.compiled = true;
		return index;
	}

	/**
	 * Same as parseSNDR minus the message id: type, 17, id, 17, then one field up to -1. For
	 * [t,17,i,17,a,b,-1] this gives type "t", id "i", field "ab" and returns 6.
	 */
	int parseSNDG(byte[] array, int offset, String sessionId) throws XPMessageFormatException {
		int index = offset;
		int size = 0;

		synchronized (this.compileLock) {
			this.nodeID = sessionId;

			for (int pos = index; pos < array.length; pos++) {
				if (array[pos] == 17) {
					size = pos - index;

					try {
						this.topicType = new String(array, index, size, this.charsetName);
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					this.BTopicType = ByteBuffer.wrap(array, index, size);
					this.BTopicType.mark();
					index = pos;
					break;
				}
			}
			index++;
			for (int pos = index; pos < array.length; pos++) {
				if (array[pos] == 17) {
					size = pos - index;

					try {
						this.topicId = new String(array, index, size, this.charsetName);
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					this.BTopicId = ByteBuffer.wrap(array, index, size);
					this.BTopicId.mark();
					index = pos;
					break;
				}
			}
			index++;

			for (int pos = index; pos < array.length; pos++) {
				if (array[pos] == -1) {
					size = pos - index;

					if (XPMessageData.isDebug()) {
						try {
							this.fields.add(new String(array, index, size, this.charsetName));
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					ByteBuffer Bunit = ByteBuffer.wrap(array, index, size);
					Bunit.mark();
					if (this.byteFields == null) {
						this.byteFields = new ArrayList<ByteBuffer>();
					}
					this.byteFields.add(Bunit);
					index = pos;
					break;
				}
			}
		}

		this.compiled = true;
		return index;
	}

/*----------------------------------------------------------
	* @Method : parseRGST
	* @Desc : RGST req 발생 시 topicType, topicId, field 단위로 분리 저장
	----------------------------------------------------------*/
	public int parseRGST(byte[] array, int offset, String sessionId)
			throws XPMessageFormatException {
		// Layout: type, 17, id, 17, then fields separated by 17 up to -1. Unlike SNDR and SNDG,
		// the field strings are always kept. For [t,17,i,17,a,17,b,-1] the fields are "a" and "b"
		// and 7 is returned.
		int index = offset;
		int size = 0;

		synchronized (this.compileLock) {
			this.nodeID = sessionId;

			for (int pos = index; pos < array.length; pos++) {
				if (array[pos] == 17) {
					size = pos - index;

					try {
						this.topicType = new String(array, index, size, this.charsetName);
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					this.BTopicType = ByteBuffer.wrap(array, index, size);
					this.BTopicType.mark();
					index = pos;
					break;
				}
			}
			index++;
			for (int pos = index; pos < array.length; pos++) {
				if (array[pos] == 17) {
					size = pos - index;

					try {
						this.topicId = new String(array, index, size, this.charsetName);
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					this.BTopicId = ByteBuffer.wrap(array, index, size);
					this.BTopicId.mark();
					index = pos;
					break;
				}
			}
			index++;

			for (int pos = index; pos < array.length; pos++) {
				if(array[pos] == 17) {
					size = pos - index;

					try {
						this.fields.add(new String(array, index, size, this.charsetName));
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					ByteBuffer Bunit = ByteBuffer.wrap(array, index, size);
					Bunit.mark();
					if (this.byteFields == null) {
						this.byteFields = new ArrayList<ByteBuffer>();
					}
					this.byteFields.add(Bunit);
					// The next field starts one byte after the separator. The -1 check below then
					// tests the same position.
					index = pos;
					index++;
				}
				if (array[pos] == -1) {
					size = pos - index;

					try {
						this.fields.add(new String(array, index, size, this.charsetName));
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					ByteBuffer Bunit = ByteBuffer.wrap(array, index, size);
					Bunit.mark();
					if (this.byteFields == null) {
						this.byteFields = new ArrayList<ByteBuffer>();
					}
					this.byteFields.add(Bunit);
					index = pos;
					break;
				}
			}
		}
		this.compiled = true;
		return index;
	}

/*----------------------------------------------------------
	* @Method : parseUNRG
	* @Desc : UNRG req 발생 시 topicType, topicId, field 단위로 분리 저장
	----------------------------------------------------------*/
		public int parseUNRG(byte[] array, int offset, String sessionId)
				throws XPMessageFormatException {
			// Same layout and result as parseRGST: type, 17, id, 17, then fields separated by 17
			// and ended by -1, with strings always kept.
			int index = offset;
			int size = 0;

			synchronized (this.compileLock) {
				this.nodeID = sessionId;

				for (int pos = index; pos < array.length; pos++) {
					if (array[pos] == 17) {
						size = pos - index;

						try {
							this.topicType = new String(array, index, size, this.charsetName);
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						this.BTopicType = ByteBuffer.wrap(array, index, size);
						this.BTopicType.mark();
						index = pos;
						break;
					}
				}
				index++;
				for (int pos = index; pos < array.length; pos++) {
					if (array[pos] == 17) {
						size = pos - index;

						try {
							this.topicId = new String(array, index, size, this.charsetName);
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						this.BTopicId = ByteBuffer.wrap(array, index, size);
						this.BTopicId.mark();
						index = pos;
						break;
					}
				}
				index++;

				for (int pos = index; pos < array.length; pos++) {
					if(array[pos] == 17) {
						size = pos - index;

						try {
							this.fields.add(new String(array, index, size, this.charsetName));
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						ByteBuffer Bunit = ByteBuffer.wrap(array, index, size);
						Bunit.mark();
						if (this.byteFields == null) {
							this.byteFields = new ArrayList<ByteBuffer>();
						}
						this.byteFields.add(Bunit);
						index = pos;
						index++;
					}
					if (array[pos] == -1) {
						size = pos - index;

						try {
							this.fields.add(new String(array, index, size, this.charsetName));
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						ByteBuffer Bunit = ByteBuffer.wrap(array, index, size);
						Bunit.mark();
						if (this.byteFields == null) {
							this.byteFields = new ArrayList<ByteBuffer>();
						}
						this.byteFields.add(Bunit);
						index = pos;
						break;
					}
				}
			}
			this.compiled = true;
			return index;
		}

		/**
		 * Each pass takes the bytes up to the next control byte as one unit. The first unit
		 * becomes the type (if includeType), the next the id (if includeId), and the rest become
		 * fields. Parsing stops after a field ended by 18 or -1. For [t,17,i,17,a,18] with both
		 * flags true the result is type "t", id "i", field "a", and 5 is returned.
		 */
		public int parse(byte[] array, int offset, boolean includeType, boolean includeId)
				throws XPMessageFormatException {
			int index = offset;

			synchronized (this.compileLock) {
				boolean parsedType = false;
				boolean parsedId = false;
				int sz = 0;
				// `pos` moves to one past the control byte just handled, because sz = cpos - pos.
				for (int pos = offset; pos < array.length; pos = pos + sz + 1) {
					int cpos = nextControlIndex(array, pos);
					// Stops when no control byte remains. A control byte found at index 0 also
					// stops the loop.
					if (cpos <= 0) {
						break;
					}
					index = cpos;
					boolean end = false;

					// `end` matters only in the field branch, so a type or id ended by 18 or -1
					// does not stop parsing.
					if ((array[cpos] == 18) || (array[cpos] == -1)) {
						end = true;
					}
					sz = cpos - pos;
					if (sz > Constants.MESSAGE_MAX_SZ) {
						throw new XPMessageFormatException("maximum message size exceeded");
					}

					String unit = null;
					// Strings are decoded only while type or id are still due, or in debug mode.
					// Without debug, fields keep only their byte form.
					if ((XPMessageData.isDebug()) || ((includeType) && (!parsedType))
							|| ((includeId) && (!parsedId))) {
						try {
							unit = new String(array, pos, sz, this.charsetName);
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					ByteBuffer Bunit = ByteBuffer.wrap(array, pos, sz);
					Bunit.mark();

					if ((includeType) && (!parsedType)) {
						this.topicType = unit;
						this.BTopicType = Bunit;
						parsedType = true;
					}
					else if ((includeId) && (!parsedId)) {
						this.topicId = unit;
						this.BTopicId = Bunit;
						parsedId = true;
					}
					else {
						if (XPMessageData.isDebug())
							this.fields.add(unit);
						if (this.byteFields == null) {
							this.byteFields = new ArrayList();
						}
						this.byteFields.add(Bunit);

						if (end)
							break;
					}
				}
			}
			this.compiled = true;
			return index;
		}

		/**
		 * Topic parts and fields are counted in bytes. One is added after every
		 * part, the last field included. For type "A", id "B" and fields of 3 and 2 bytes:
		 * 1+1+1+1+3+1+2+1 = 11.
		 */
		public int getPushSize(boolean includeType, boolean includeId) {
			int tsz = 0;
			tsz += this.BTopicType.remaining();
			tsz++;
			tsz += this.BTopicId.remaining();
			tsz++;

			for (int i = 0; i < this.byteFields.size(); i++) {
				ByteBuffer Bfield = this.byteFields.get(i);

				tsz += Bfield.limit() - Bfield.position();
				tsz++;
			}
			return tsz;
		}

		public int getReliSize(boolean includeType, boolean includeId) {
			int tsz = 0;
			// Message id bytes use the platform default charset. A 36-character UUID id adds 37 to
			// the push count.
			tsz += this.getMessageId().getBytes().length;
			tsz++;
			tsz += this.BTopicType.remaining();
			tsz++;
			tsz += this.BTopicId.remaining();
			tsz++;

			for (int i = 0; i < this.byteFields.size(); i++) {
				ByteBuffer Bfield = this.byteFields.get(i);

				tsz += Bfield.limit() - Bfield.position();
				tsz++;
			}
			return tsz;
		}

		public int getRectSize(boolean includeType, boolean includeId) {
			int tsz = 0;

			// Each field's byte length is counted plus one, the last field included. For
			// ["ab","c"] the result is 5.
			for (int i = 0; i < this.fields.size(); i++) {
				// Bytes in the platform default charset, so the result matches writeRectTo.
				tsz += this.fields.get(i).getBytes().length;
				tsz++;
			}

			return tsz;
		}
	/*
	 * REQD Command 응답을 위해 String Field의 길이를 확인
	 */
		public int getReqdSize(boolean includeType, boolean includeId){
			int tsz = 0 ;
			for (int i = 0; i< this.fields.size(); i++){
				// Same count as getRectSize: each field's default-charset bytes plus one.
				tsz += this.fields.get(i).getBytes().length;
				tsz++;
			}
			return tsz;
		}
	/*
	 * RGST Command 응답을 위해 String Field의 길이를 확인
	 */
		public int getRGSTSize(boolean includeType, boolean includeId){
			int tsz = 0 ;
			for (int i = 0; i< this.fields.size(); i++){
				// Counts chars with length(), which equals the byte count from getBytes() only
				// when each char encodes to one byte.
				tsz += this.fields.get(i).length();
				tsz++;
			}
			return tsz;
		}

		/*
		 * ADUI Command 응답을 위해 String Field의 길이를 확인
		 */
		public int getADUISize(boolean includeType, boolean includeId) {
			int tsz = 0;
			for (int i = 0; i < this.fields.size(); i++) {
				// Counts chars like getRGSTSize: each field's length() plus one.
				tsz += this.fields.get(i).length();
				tsz++;
			}
			return tsz;
		}

		/*
		 * UNUI Command 응답을 위해 String Field의 길이를 확인
		 */
		public int getUNUISize(boolean includeType, boolean includeId) {
			int tsz = 0;
			for (int i = 0; i < this.fields.size(); i++) {
				// Same char count plus one per field as getADUISize.
				tsz += this.fields.get(i).length();
				tsz++;
			}
			return tsz;
		}

		/*
		 * MSGC Command 응답을 위해 String Field의 길이를 확인
		 */
		public int getMSGCSize(boolean includeType, boolean includeId) {
			int tsz = 0;
			// Only fields 2, 3 and 4 are counted, so the list needs at least five entries or
			// IndexOutOfBoundsException is thrown. For "ab","c","def" the result is 2+1+1+1+3+1 =
			// 9.
			tsz += this.fields.get(2).length();
			tsz++;
			tsz += this.fields.get(3).length();
			tsz++;
			tsz += this.fields.get(4).length();
			tsz++;
			return tsz;
		}

		public int getSndgSize(boolean includeType, boolean includeId) {
			int tsz = 0;
			// Same count as getPushSize: one extra byte after every part, the last field included.
			tsz += this.BTopicType.remaining();
			tsz++;
			tsz += this.BTopicId.remaining();
			tsz++;

			for (int i = 0; i < this.byteFields.size(); i++) {
				ByteBuffer Bfield = this.byteFields.get(i);

				tsz += Bfield.limit() - Bfield.position();
				tsz++;
			}
			return tsz;
		}

		public int getSndrSize(boolean includeType, boolean includeId) {
			int tsz = 0;
			// Same count as getReliSize: the message id's bytes plus one, then the push count.
			tsz += this.getMessageId().getBytes().length;
			tsz++;
			tsz += this.BTopicType.remaining();
			tsz++;
			tsz += this.BTopicId.remaining();
			tsz++;

			for (int i = 0; i < this.byteFields.size(); i++) {
				ByteBuffer Bfield = this.byteFields.get(i);

				tsz += Bfield.limit() - Bfield.position();
				tsz++;
			}
			return tsz;
		}

		/**
		 * Counts a separator only between parts, never after the last one, matching both writeTo
		 * methods. For type "A", id "B" and fields of 3 and 2 bytes: 1+1+1+1+3+1+2 = 10. This
		 * assumes byteFields is non-null.
		 */
		public int getSize(boolean includeType, boolean includeId) {
			int tsz = 0;
			synchronized (this.compileLock) {
				if (includeType) {
					tsz += this.BTopicType.limit() - this.BTopicType.position();
					if ((includeId) || (this.byteFields.size() > 0)) {
						tsz++;
					}
				}

				if (includeId) {
					tsz += this.BTopicId.limit() - this.BTopicId.position();
					if (this.byteFields.size() > 0) {
						tsz++;
					}
				}

				for (int i = 0; i < this.byteFields.size(); i++) {
					ByteBuffer Bfield = this.byteFields.get(i);

					tsz += Bfield.limit() - Bfield.position();
					if (i < this.byteFields.size() - 1) {
						tsz++;
					}
				}
			}

			return tsz;
		}

		long timeout(long timeout, long start) {
			// Remaining milliseconds of the budget. A timeout of 500 with 200 elapsed gives 300;
			// anything at or below zero becomes -1.
			long t = timeout - (System.currentTimeMillis() - start);
			if (t <= 0L) {
				return -1L;
			}
			return t;
		}

		int writeTo(Selector selector, SocketChannel channel, long timeout, boolean includeType, boolean includeId)
				throws IOException {
			int tsz = 0;
			long start = System.currentTimeMillis();
			synchronized (this.compileLock) {
				long t;
				if (includeType) {
					t = timeout(timeout, start);
					// On expiry the method returns 0 even when some bytes have already been
					// written, so the caller cannot tell a partial write from none.
					if (t < 0L) {
						return 0;
					}
					// The total is the sum of XPUtils.write's return values.
					tsz += XPUtils.write(selector, channel, this.BTopicType, t);

					// Whether a separator is written depends on `byteFields`, the list the loop
					// below walks.
					if ((includeId) || (this.byteFields.size() > 0)) {
						t = timeout(timeout, start);
						if (t < 0L) {
							return 0;
						}
						tsz += XPUtils.write(selector, channel, ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY), t);
					}
				}

				if (includeId) {
					t = timeout(timeout, start);
					if (t < 0L) {
						return 0;
					}
					tsz += XPUtils.write(selector, channel, this.BTopicId, t);

					if (this.byteFields.size() > 0) {
						t = timeout(timeout, start);
						if (t < 0L) {
							return 0;
						}
						tsz += XPUtils.write(selector, channel, ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY), t);
					}
				}

				for (int i = 0; i < byteFields.size(); i++) {
					ByteBuffer Bfield = this.byteFields.get(i);

					t = timeout(timeout, start);
					if (t < 0L) {
						return 0;
					}
					// Writes the buffer itself, not a duplicate.
					tsz += XPUtils.write(selector, channel, Bfield, t);
					if (i < this.byteFields.size() - 1) {
						t = timeout(timeout, start);
						if (t < 0L) {
							return 0;
						}
						tsz += XPUtils.write(selector, channel, ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY), t);
					}
				}
			}

			return tsz;
		}

		public int writeSndgTo(ByteBuffer buf) {
			// Duplicates are written, so this object's buffer positions stay put. ByteBuffer.put
			// throws BufferOverflowException if buf is too small. No separator follows the last
			// field, so this writes one byte fewer than getSndgSize counts.
			buf.put(this.BTopicType.duplicate());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buf.put(this.BTopicId.duplicate());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
			for (int i = 0; i < this.byteFields.size(); i++) {
				buf.put(this.byteFields.get(i).duplicate());
				if (i < this.byteFields.size() - 1) {
					buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
				}
			}
			// Returns 0 whatever was written; the caller has to use buf's position.
			return 0;
		}

		public int writeSndrTo(ByteBuffer buf) {
			// Layout as writeSndgTo with the message id (default charset) and a separator in
			// front; one byte fewer than getSndrSize.
			buf.put(getMessageId().getBytes());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buf.put(this.BTopicType.duplicate());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buf.put(this.BTopicId.duplicate());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);

			for (int i = 0; i < this.byteFields.size(); i++) {
				buf.put(this.byteFields.get(i).duplicate());
				if (i < this.byteFields.size() - 1) {
					buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
				}
			}

			return 0;
		}

		public int writePushToByte(byte[] temp, int offset) {
			// Copies each part's remaining bytes into temp from offset. temp must hold getPushSize
			// minus one bytes past offset, or ArrayIndexOutOfBoundsException is thrown. The
			// advanced offset is local and not returned.
			BTopicType.duplicate().get(temp, offset, BTopicType.remaining());
			offset += BTopicType.remaining();
			// Writes byte 17 directly, where the ByteBuffer variants use COLUMN_SEPARATOR_ARRAY.
			temp[offset] = 17;
			offset++;
			BTopicId.duplicate().get(temp, offset, BTopicId.remaining());
			offset += BTopicId.remaining();
			temp[offset] = 17;
			offset++;

			for (int i = 0; i < byteFields.size(); i++) {
			byteFields.get(i).duplicate().get(temp, offset, byteFields.get(i).remaining());
			offset += byteFields.get(i).remaining();
				if (i < this.byteFields.size() - 1) {
					temp[offset] = 17;
					offset++;
				}
			}

			return 0;
		}
		public int writePushTo(ByteBuffer buf) {
			// Same layout as writeSndgTo: type, separator, id, separator, then fields with
			// separators only between them.
			buf.put(BTopicType.duplicate());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buf.put(BTopicId.duplicate());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);

			for (int i = 0; i < byteFields.size(); i++) {
				buf.put(byteFields.get(i).duplicate());
				
				if (i < this.byteFields.size() - 1) {
					buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
				}
			}

			return 0;
		}

		public int writeReliToByte(byte[] temp, int offset) {
			// Encodes the id with the platform default charset three times, once per use.
			System.arraycopy(getMessageId().getBytes(), 0, temp, offset, getMessageId().getBytes().length); 
			offset += getMessageId().getBytes().length;
			temp[offset] = 17;
			offset++;
			BTopicType.duplicate().get(temp, offset, BTopicType.remaining());
			offset += BTopicType.remaining();
			temp[offset] = 17;
			offset++;
			BTopicId.duplicate().get(temp, offset, BTopicId.remaining());
			offset += BTopicId.remaining();
			temp[offset] = 17;
			offset++;

			for (int i = 0; i < byteFields.size(); i++) {
				byteFields.get(i).duplicate().get(temp, offset, byteFields.get(i).remaining());
				offset += byteFields.get(i).remaining();
				if (i < this.byteFields.size() - 1) {
					temp[offset] = 17;
					offset++;
				}
			}

			return 0;
		}
		public int writeReliTo(ByteBuffer buf) {
			// Same layout as writeSndrTo: id, type, topic id and fields, with no separator after
			// the last field.
			buf.put(getMessageId().getBytes());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buf.put(BTopicType.duplicate());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buf.put(BTopicId.duplicate());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);

			for (int i = 0; i < byteFields.size(); i++) {
				buf.put(byteFields.get(i).duplicate());
				if (i < this.byteFields.size() - 1) {
					buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
				}
			}

			return 0;
		}

		public int writeRectTo(ByteBuffer buf) {
			// Writes strings, not byteFields, encoded with the platform default charset; the byte
			// count equals getRectSize minus one.
			for (int i = 0; i < this.fields.size(); i++) {
				buf.put(this.fields.get(i).getBytes());
				if (i < this.fields.size() - 1) {
					buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
				}
			}
			return 0;
		}

		public int writeAcknTo(ByteBuffer buf) {
			// Same output as writeRectTo: the field strings in the default charset, separated but
			// not ended by separators.
			for (int i = 0; i < this.fields.size(); i++) {
				buf.put(this.fields.get(i).getBytes());
				if (i < this.fields.size() - 1) {
					buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
				}
			}
			return 0;
		}
/*
 * REQD Command 응답을 위해 지정된 버퍼에 데이터를 씀
 */
	public int writeReqdTo(ByteBuffer buf) {
			// Same string output as writeRectTo; getReqdSize counts one byte more than it writes.
			for (int i = 0; i < this.fields.size(); i++) {
				buf.put(this.fields.get(i).getBytes());
				if (i < this.fields.size() - 1) {
					buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
				}
			}
			return 0;
		}
/*
 * RGST Command 응답을 위해 지정된 버퍼에 데이터를 씀
 */
	public int writeRGSTTo(ByteBuffer buf){
			// Writes getBytes() output; for chars that encode to more than one byte this is more
			// than getRGSTSize counts.
			for(int i = 0; i<this.fields.size(); i++){
				buf.put(this.fields.get(i).getBytes());
				if(i<this.fields.size()-1){
					buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
				}
			}
			return 0;
		}
/*
 * UNRG Command 응답을 위해 지정된 버퍼에 데이터를 씀
 */
	public int writeUNRGTo(ByteBuffer buf){
			// Same string output as writeRectTo, for UNRG responses.
			for(int i = 0; i<this.fields.size(); i++){
				buf.put(this.fields.get(i).getBytes());
				if(i<this.fields.size()-1){
					buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
				}
			}
			return 0;
		}

		/*
		 * ADUI Command 응답을 위해 지정된 버퍼에 데이터를 씀
		 */
		public int writeADUITo(ByteBuffer buf) {
			// Same string output as writeRectTo; size it with getADUISize.
			for (int i = 0; i < this.fields.size(); i++) {
				buf.put(this.fields.get(i).getBytes());
				if (i < this.fields.size() - 1) {
					buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
				}
			}
			return 0;
		}

		/*
		 * UNUI Command 응답을 위해 지정된 버퍼에 데이터를 씀
		 */
		public int writeUNUITo(ByteBuffer buf) {
			// Same string output as writeRectTo; size it with getUNUISize.
			for (int i = 0; i < this.fields.size(); i++) {
				buf.put(this.fields.get(i).getBytes());
				if (i < this.fields.size() - 1) {
					buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
				}
			}
			return 0;
		}

		/**
		 * Like writeTo(ByteBuffer) except that no separator ever follows the type, so the type and
		 * id bytes run together. The returned count matches what was put.
		 */
		public int writeToSingle(ByteBuffer buf, boolean includeType, boolean includeId) {
			int tsz = 0;
			synchronized (this.compileLock) {
				if (includeType) {
					tsz += this.BTopicType.remaining();
					buf.put(this.BTopicType.duplicate());
					if ((!includeId) && (this.byteFields.size() > 0)) {
					}
				}

				if (includeId) {
					tsz += this.BTopicId.remaining();
					buf.put(this.BTopicId.duplicate());
					if (this.byteFields.size() > 0) {
						tsz++;
						buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
					}
				}

				for (int i = 0; i < this.byteFields.size(); i++) {
					tsz += this.byteFields.get(i).remaining();
					buf.put(this.byteFields.get(i).duplicate());
					if (i < this.byteFields.size() - 1) {
						tsz++;
						buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
					}
				}
			}

			return tsz;
		}

		/**
		 * Writes the layout getSize counts and returns the same number. Duplicates are put, so the
		 * buffers keep their positions.
		 */
		public int writeTo(ByteBuffer buf, boolean includeType, boolean includeId) {
			int tsz = 0;
			synchronized (this.compileLock) {
				if (includeType) {
					tsz += this.BTopicType.remaining();
					buf.put(this.BTopicType.duplicate());
					if ((includeId) || (this.byteFields.size() > 0)) {
						tsz++;
						buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
					}

				}

				if (includeId) {
					tsz += this.BTopicId.remaining();
					buf.put(this.BTopicId.duplicate());
					if (this.byteFields.size() > 0) {
						tsz++;
						buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
					}

				}

				for (int i = 0; i < this.byteFields.size(); i++) {
					tsz += this.byteFields.get(i).remaining();
					buf.put(this.byteFields.get(i).duplicate());
					if (i < this.byteFields.size() - 1) {
						tsz++;
						buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
					}
				}
			}
			return tsz;
		}

		ByteBuffer[] link(ByteBuffer[] target, boolean includeType, boolean includeId) {
			return link(target, 0, includeType, includeId);
		}

		/**
		 * Fills target from offset with duplicates and separator buffers and returns the same
		 * array. The array needs room for every part and separator, or
		 * ArrayIndexOutOfBoundsException is thrown.
		 */
		ByteBuffer[] link(ByteBuffer[] target, int offset, boolean includeType, boolean includeId) {
			synchronized (this.compileLock) {
				int index = offset;

				if (includeType) {
					target[(index++)] = this.BTopicType.duplicate();
					if ((includeId) || (this.fields.size() > 0)) {
						target[(index++)] = ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY);
					}

				}

				if (includeId) {
					target[(index++)] = this.BTopicId.duplicate();
					if (this.fields.size() > 0) {
						target[(index++)] = ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY);
					}

				}

				for (int i = 0; i < this.byteFields.size(); i++) {
					target[(index++)] = this.byteFields.get(i).duplicate();
					if (i < this.byteFields.size() - 1) {
						target[(index++)] = ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY);
					}
				}
			}

			return target;
		}

		/**
		 * Appends to and returns the caller's list. Each separator is a fresh wrapper over the
		 * shared constant array, so its position is independent.
		 */
		public List<ByteBuffer> link(List<ByteBuffer> target, boolean includeType, boolean includeId) {
			synchronized (this.compileLock) {
				if (includeType) {
					target.add(this.BTopicType.duplicate());
					if ((includeId) || (this.byteFields.size() > 0)) {
						target.add(ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY));
					}
				}

				if (includeId) {
					target.add(this.BTopicId.duplicate());
					if (this.byteFields.size() > 0) {
						target.add(ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY));
					}
				}

				for (int i = 0; i < this.byteFields.size(); i++) {
					target.add(this.byteFields.get(i).duplicate());
					if (i < this.byteFields.size() - 1) {
						target.add(ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY));
					}
				}

			}

			return target;
		}

		void print(PrintStream out) {
			if (this.messageId != null) {
				out.println("MessageId = \"" + this.messageId + "\"");
			}
			out.println("message topic = \"" + this.topicType + "\", \"" + this.topicId + "\"");
			// Prints only the strings, so fields parsed without debug appear empty.
			for (int i = 0; i < this.fields.size(); i++) {
				out.println("message[" + i + "] = \"" + this.fields.get(i) + "\"");
			}
		}

		public String print(String print) {

			StringBuffer sb = new StringBuffer();

			// The cast holds because getByteFields() builds an ArrayList. Bytes are decoded with
			// the platform default charset, not charsetName.
			ArrayList<byte[]>  blist = (ArrayList<byte[]>) getByteFields();
			int len = blist.size();
			for(int i=0; i< len; i ++) {
				sb.append("'");
				sb.append(new String(blist.get(i)));
				sb.append("'");
				if(i != len-1) {
					sb.append(",");
				}
			}

			// getActionString throws NullPointerException while action is null.
			return "["+print + "] action:" + this.getActionString(action) + "\tprojectID:" + projectID + "\ttopicType:" + this.topicType + "\ttopicId:" + this.topicId + "\tmessageId:" + messageId + "\tnodeID:" + nodeID + "\tUserId:" + userId + "\tmessage:" + sb.toString();
		}

		public static boolean isDebug() {
			// A single static flag, so setDebug affects parsing and duplicating in every instance.
			return debug.get();
		}

		public static void setDebug(boolean debug) {
			XPMessageData.debug.set(debug);
		}

		/*
		 * @Method : getRecvTimeMilisec
		 * @Desc : record 수신 시간 반환
		 */

		public long getRecvTimeMilisec() {
			// Any value below 1 counts as unset and is parsed from the string form. If that string
			// is also null, getStrRecvTimeMilisec first formats the current value. A
			// ParseException only prints and leaves the value as it was, so the next call tries
			// again.
			if( recvTimeMilisec < 1 )  {
				try {
					recvTimeMilisec = DateTimeUtil.parseLong(getStrRecvTimeMilisec()) ;
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			return recvTimeMilisec;
		}

		/*
		 * @Method : setRecvTimeMilisec
		 * @Desc : record 수신 시간 설정
		 */

		public void setRecvTimeMilisec(long recvTimeMilisec) {
			this.recvTimeMilisec = recvTimeMilisec;
			// Keeps the string form in step with the number.
			strRecvTimeMilisec = DateTimeUtil.formatString(recvTimeMilisec);
		}

		/*
		 * @Method : getStrRecvTimeMilisec
		 * @Desc : record 수신 시간 반환
		 */

		public String getStrRecvTimeMilisec() {
			// Formatted lazily from the number and cached; a value set later through
			// setRecvTimeMilisec replaces it.
			if( strRecvTimeMilisec == null )
				strRecvTimeMilisec = DateTimeUtil.formatString(recvTimeMilisec);
			return strRecvTimeMilisec;
		}

		/*
		 * @Method : setStrRecvTimeMilisec
		 * @Desc : record 수신 시간 설정
		 */

		public void setStrRecvTimeMilisec(String recvTimeMilisec) {
			this.strRecvTimeMilisec = recvTimeMilisec;

			try {
				// The string is stored even when parsing fails, and the number then keeps its
				// earlier value.
				this.recvTimeMilisec = DateTimeUtil.parseLong(recvTimeMilisec) ;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		public long getExpirationDate() {
			return expirationDate;
		}

		public void setExpirationDate(long expirationDate) {
			// Stored and returned only.
			this.expirationDate = expirationDate;
		}

		public long getRecoverFailCount() {
			return recoverFailCount;
		}

		public void setRecoverFailCount(long recoverFailCount) {
			// Stored and returned only.
			this.recoverFailCount = recoverFailCount;
		}
	}
