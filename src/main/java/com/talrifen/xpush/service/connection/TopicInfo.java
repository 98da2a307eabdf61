/*
 * Package-private holder of a project, a user, an ip-port string and an untyped list, with no
 * methods.
 */
package com.talrifen.xpush.service.connection;

import java.util.List;

class TopicInfo{
	String projectID;
	String userID;
	String ipPort;
	List list;
}
