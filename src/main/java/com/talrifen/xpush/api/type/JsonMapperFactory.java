/*
 * Collects outgoing JSON fields in a map and converts between JSON and Java objects, using Jackson
 * for byte serialization and tree parsing and org.json for string output and object parsing.
 * Callers add values with put, keyed by each JsonMapperType's attribute string, and then serialize
 * the whole map with writeValueAsBytes or readValuesToJson. The readValues overloads parse input
 * into a JsonNode and keep the most recent result for getNode.
 */
package com.talrifen.xpush.api.type;

import com.talrifen.xpush.message.Constants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapperFactory {

  private ObjectMapper mapper;
  /**
   * Insertion target for put and source for writeValueAsBytes and readValuesToJson; getMap hands
   * out this same instance, so changes made through it show up in later serialization.
   */
  private Map<String, Object> map;

  /**
   * Holds the tree from the last readValues call and stays null until one succeeds.
   */
  private JsonNode node;

  public JsonMapperFactory() {
    mapper = new ObjectMapper();
    map = new HashMap<String, Object>();
  }

  public JsonMapperFactory(ObjectMapper mapper) {
    this.map = new HashMap<String, Object>();
    this.mapper = mapper;
  }

  public byte[] writeValueAsBytes() throws JsonGenerationException, JsonMappingException, IOException {
    return mapper.writeValueAsBytes(map);
  }

  public void put(JsonMapperType type, Object value) throws JsonGenerationException, JsonMappingException, IOException {
    // A second put with the same type replaces the earlier value, since the attribute string is
    // the HashMap key: two puts of ProviderType.ID keep only the last value.
    putEnumMapValues(type, value);
  }

  private void putEnumMapValues(JsonMapperType type, Object value) throws JsonGenerationException, JsonMappingException, IOException {

    map.put(type.getAttribute(), value);
  }

  /**
   * The parameter hides the field, so the given map is serialized directly and nothing is added to
   * the stored map.
   */
  public byte[] putAll(Map<String, Object> map) throws JsonGenerationException, JsonMappingException, IOException {
    return mapper.writeValueAsBytes(map);
  }

  public JsonNode readValues(byte[] data) throws JsonParseException, JsonMappingException, IOException {
    node = mapper.readTree(data);

    return node;
  }

  public JsonNode readValues(String data) throws JsonParseException, JsonMappingException, IOException {
    node = mapper.readTree(data);

    return node;
  }

  public JSONObject readValuesToObject(byte[] data) throws JSONException {
    // Decodes the bytes with Constants.DEFAULT_CHARSET before org.json parses them, so input in
    // another encoding may fail to parse or be read wrongly.
    return new JSONObject(new String(data, Constants.DEFAULT_CHARSET));
  }

  public String readValuesToJson() {
    return new JSONObject(map).toString();
  }

  public JsonNode getNode() {
    return node;
  }

  public Map<String, Object> getMap() {
    return map;
  }

  public ObjectMapper getMapper() {
    return mapper;
  }

}
