/*
 * Stores key-value settings through ConnectorDispatcher and reports each outcome as a
 * BaseResponse, with code 0 for success and 1 for failure. Saving by key first looks up the
 * existing row, so the same key is updated rather than inserted twice.
 */
package com.jaltalio.timingrufus.logic;

import com.jaltalio.timingrufus.connector.ConnectorDispatcher;
import com.jaltalio.timingrufus.model.BaseResponse;
import com.jaltalio.timingrufus.model.Property;

public class PropertyManager {

	public static BaseResponse save(String key, String value) {
		// Reusing the stored row keeps its id, so the later save updates it instead of creating a
		// duplicate key.
		Property model = getProperty(key);
		if (model == null) {
			model = new Property();
			model.setKey(key);
		}
		model.setValue(value);
		return save(model);
	}

	public static BaseResponse save(Property model) {
		// An id of 0 or less marks a property never stored; createProperty signals failure with
		// -1.
		if (model.getId() <= 0) {
			long id = ConnectorDispatcher.createProperty(model);
			if (id == -1) {
				return new BaseResponse(1,
						"Error creating property " + model.toString());
			}
		} else {
			int res = ConnectorDispatcher.updateProperty(model);
			// Success requires exactly one affected row.
			if (res != 1) {
				return new BaseResponse(1,
						"Error updating property" + model.toString()
								+ ", affected rows " + res);
			}
		}

		return new BaseResponse(0, null);
	}

	public static Property getProperty(String key) {
		return ConnectorDispatcher.getProperty(key);
	}

	public static BaseResponse delete(String key) {
		BaseResponse res = null;
		Property model = getProperty(key);
		// A missing key counts as already deleted, and the result of deleteProperty is not
		// checked, so this always returns code 0.
		if (model == null) {
			res = new BaseResponse(0, null);
		} else {
			ConnectorDispatcher.deleteProperty(model);
			res = new BaseResponse(0, null);
		}

		return res;
	}
}
