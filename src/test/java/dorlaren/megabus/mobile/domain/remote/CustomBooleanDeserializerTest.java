/*
 * Checks how CustomBooleanDeserializer, set on a Jackson 1 field with @JsonDeserialize, turns JSON
 * booleans, integers and one-letter texts into a Boolean, and which inputs it refuses with a
 * JsonMappingException.
 */
package dorlaren.megabus.mobile.domain.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.junit.Test;

public class CustomBooleanDeserializerTest {

	public static class Flagged {
		@JsonDeserialize(using = CustomBooleanDeserializer.class)
		public Boolean flag;
	}

	private static Boolean read(String json) throws Exception {
		// Wraps the JSON value as the "flag" of a one-field object, so "2" is read from
		// {"flag":2}.
		return new ObjectMapper().readValue("{\"flag\":" + json + "}", Flagged.class).flag;
	}

	@Test
	public void readsBooleansNumbersAndYesNoTexts() throws Exception {
		assertEquals(true, read("true"));
		assertEquals(false, read("false"));
		assertEquals(true, read("2"));
		assertEquals(false, read("0"));
		assertEquals(true, read("\"true\""));
		assertEquals(true, read("\"y\""));
		assertEquals(false, read("\"N\""));
		assertEquals(false, read("\" \""));
		// A JSON null gives false, not a null Boolean.
		assertEquals(false, read("null"));
	}

	@Test
	public void refusesOtherTextsAndTypes() throws Exception {
		for (String json : new String[] { "\"TRUE\"", "\"yes\"", "1.5", "[]" }) {
			try {
				read(json);
				// Reached only when no exception came, and the message names the input that was
				// accepted.
				fail(json);
			} catch (JsonMappingException expected) {
			}
		}
	}
}
