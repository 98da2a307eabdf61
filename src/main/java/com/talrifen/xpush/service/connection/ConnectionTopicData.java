/*
 * Plain holder of six package-private string fields describing one user's topic connection; it has
 * no methods.
 */
package com.talrifen.xpush.service.connection;

public class ConnectionTopicData {
	String project_id;
	String user_id;
	String topic_type;
	String topic_id;
	String session_id;
	String server_ip;
}
