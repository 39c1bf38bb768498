/*
 * Base for parsers that turn a response string into a value; checkResponse rejects only null.
 */
package com.torralix.parser;

import org.json.JSONException;

public abstract class BaseParser<T> {

	public abstract T parser(String response) throws Exception;

	public boolean checkResponse(String response) throws JSONException {
		return response != null;
	}

}
