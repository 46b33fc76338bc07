/*
 * Jackson deserializer that turns loosely typed JSON values into Boolean. JSON true and false pass
 * through as they are, null becomes false, and an integer becomes true when nonzero. A few string
 * spellings are also accepted, and anything else raises a Jackson error.
 */
package dorlaren.megabus.mobile.domain.remote;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class CustomBooleanDeserializer
  extends JsonDeserializer<Boolean>
{
  protected final Class<?> _valueClass= Boolean.class;
  
  public Boolean deserialize(JsonParser jp, DeserializationContext ctxt)
    throws IOException, JsonProcessingException
  {
    return _parseBooleanPrimitive(jp, ctxt);
  }
  
  protected final boolean _parseBooleanPrimitive(JsonParser jp, DeserializationContext ctxt)
    throws IOException, JsonProcessingException
  {
    JsonToken t= jp.getCurrentToken();
    if (t == JsonToken.VALUE_TRUE) {
      return true;
    }
    if (t == JsonToken.VALUE_FALSE) {
      return false;
    }
    if (t == JsonToken.VALUE_NULL) {
      return false;
    }
    if (t == JsonToken.VALUE_NUMBER_INT) {
      return jp.getIntValue() != 0;
    }
    if (t == JsonToken.VALUE_STRING)
    {
      String text = jp.getText().trim();
      // Strings are trimmed first. "true" and "false" must match exactly, so " true " works but
      // "TRUE" fails, while Y and N match in any case and an empty string is false.
      if (("true".equals(text)) || ("false".equals(text))) {
        return "true".equals(text);
      }
      if (("N".equalsIgnoreCase(text)) || (text.length() == 0)) {
        return false;
      }
      if ("Y".equalsIgnoreCase(text)) {
        return true;
      }
      throw ctxt.weirdStringException(_valueClass, "only \"true\" or \"false\" recognized");
    }
    // Floats, arrays and objects reach here and are rejected.
    throw ctxt.mappingException(_valueClass);
  }
  
  public Boolean getNullValue()
  {
    return Boolean.FALSE;
  }
}
