package com.talrifen.xpush.api.type;

/**
 * Json Value와 쉽게 매칭하기 위해 사용
 * {@link JsonMapperFactory}
 * 
 *
 */
public interface JsonMapperType {
  /**
   * The JSON key under which JsonMapperFactory stores the matching value.
   */
  public String getAttribute();
}
