/*
 * Delivers an asynchronous result: either one value or a failure message.
 */
package com.torralix.service;

public interface DataCallback<T> {

	void onSuccess(T t);

	void onFailure(String msg);

}
