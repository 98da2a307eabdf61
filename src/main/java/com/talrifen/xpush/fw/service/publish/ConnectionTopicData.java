/*
 * Package-private string fields grouping a connection's project, user, topic, session and server
 * IP identifiers.
 */
package com.talrifen.xpush.fw.service.publish;

public class ConnectionTopicData {
	String project_id;
	String user_id;
	String topic_type;
	String topic_id;
	String session_id;
	String server_ip;
}
