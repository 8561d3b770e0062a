package com.sylevia.firstbase.models;

import android.content.Context;

import com.sylevia.firstbase.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractValidatingModel {

	private final String TAG = this.getClass().getSimpleName();

	private void printLog(final String msg) {
		MyLogger.info(TAG, msg);
	}

	// models must always be created with a context
	protected AbstractValidatingModel() {
		printLog("Illegal model creation");
		throw new RuntimeException("Should never create a model object without a context.");
	}
	
	// used for retrieving error message strings.
	protected Context context;
	public AbstractValidatingModel(Context context) {
		this.context = context;
	}

	protected Context getContext() {
		return this.context;
	}

	// the error list maps: field tag -> error messages
	private Map<String,List<String>> errorMessageMap;

	/**
	 * A fresh empty map is not stored; callers must assign it for additions to persist, as
	 * addToErrorMap does.
	 */
	protected Map<String,List<String>> getInternalErrorMessageMap() {
		if (this.errorMessageMap == null) {
			return new HashMap<String,List<String>>();
		} else {
			return this.errorMessageMap;
		}
	}
	
	protected void clearErrorMessageMap() {
		this.errorMessageMap = null;
	}

	/**
	 * Null when nothing has been added since the last clear.
	 */
	public Map<String,List<String>> getErrorMessageMap() {
		return this.errorMessageMap;
	}

	/*
	 * clears previous errors and checks all validity constraints, collecting
	 * errors as field tag -> error messages
	 */
	public boolean isValid() {
		// Clearing first keeps errors from a previous check from surviving.
		clearErrorMessageMap();
		return checkModelValidityConstraints();
	}
	
	// resolves field tag id and message id to text
	protected void addToErrorMap(Integer fieldTagId, Integer newErrorMessageId) {
		// Both ids are resolved through the context, so a context must have been supplied.
		addToErrorMap(getContext().getString(fieldTagId),
				getContext().getString(newErrorMessageId));
	}

	// resolves field tag id to text
	protected void addToErrorMap(Integer fieldTagId, String newErrorMessage) {
		addToErrorMap(getContext().getString(fieldTagId), newErrorMessage);
	}

	// resolves message id to text
	protected void addToErrorMap(String fieldTag, Integer newErrorMessageId) {
		addToErrorMap(fieldTag, getContext().getString(newErrorMessageId));
	}

	protected void addToErrorMap(String fieldTag, String newErrorMessage) {
		MyLogger.info("adding " + fieldTag);
		// Storing the map here is what creates it on the first error.
		this.errorMessageMap = getInternalErrorMessageMap();
		List<String> errorList;
		if (errorMessageMap.containsKey(fieldTag)) {
			errorList = errorMessageMap.get(fieldTag);
		} else {
			errorList = new ArrayList<String>(1);
		}
		// only add new error message if it is not there already .
		if (!errorList.contains(newErrorMessage)) {
			errorList.add(newErrorMessage);
			errorMessageMap.put(fieldTag, errorList);
		}
	}

	/**
	 * checks the model's constraints, adding errors for any violations
	 */
	abstract protected boolean checkModelValidityConstraints();

	/**
	 * @return the arguments for the web request
	 */
	abstract public Map<String, String> getWebRequestArgs();
}
