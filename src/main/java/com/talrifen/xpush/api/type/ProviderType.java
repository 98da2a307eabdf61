/*
 * Lists the JSON field names for provider messages, and each constant supplies its attribute as
 * the map key in JsonMapperFactory.put. Each attribute equals its constant's name except ACTION,
 * whose key is "Action".
 */
package com.talrifen.xpush.api.type;

import java.io.Serializable;

public enum ProviderType implements JsonMapperType, Serializable {

  ACTION("Action"), 
  UseProject("UseProject"), 
  ID("ID"), 
  PW("PW"), 
  ProjectID("ProjectID"),
  TopicType("TopicType"), 
  TopicID("TopicID"), 
  Topics("Topics"), 
  Message("Message"), 
  ExpirationDate("ExpirationDate"), 
  Emergency("Emergency"),
  MessageID("MessageID"),
  SessionID("SessionID"),
  Result("Result"), 
  ErrorCode("ErrorCode"), 
  ErrorMessage("ErrorMessage");

  private String attribute;

  private ProviderType(String attribute) {
    this.attribute = attribute;
  }

  public String getAttribute() {
    return attribute;
  }
}
