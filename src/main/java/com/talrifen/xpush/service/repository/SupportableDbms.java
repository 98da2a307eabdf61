/*
 * Lists the supported database systems; Oracle is the only constant.
 */
package com.talrifen.xpush.service.repository;

/**
 * 지원하는 DBMS        
 *
 */
public enum SupportableDbms {
	Oracle,
}
