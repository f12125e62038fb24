/*
 * Returns the path entered by the user as the storage location, which validation requires to be
 * non-empty.
 */
package com.welremex.quickbuild.setting.configuration.storage;

import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Configuration;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Use specified storage directory", order=40)
@Current(Configuration.class)
public class UseSpecifiedStorage implements StorageSetting {

	private static final long serialVersionUID = 1L;

	private String path;

	@Editable(description = "Specify path to the storage location. A non-absolute path is assumed to be relative "
			+ "to storage directory of parent configuration.")
	@NotEmpty
	@Scriptable
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String getLocation(Configuration configuration) {
		// No resolution happens here: a relative path such as builds/x is returned unchanged, and
		// the caller must resolve it.
		return getPath();
	}

}
