package com.welremex.quickbuild.util;

import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uitility class to work with Hessian binary serialization. 
 *
 */
public class HessianSerializationUtils {

	
	/**
	 * Deep copy by a Hessian round trip. The whole object graph must be serializable by Hessian.
	 */
	public static Object clone(Object object) {
		return deserialize(serialize(object)); 
	}

    /**
     * Serialize the given object to the specified output stream.
     * <p/>
     *
     * @param obj
     *            the object to serialize to bytes
     * @param outputStream
     *            the output stream into which the serialized object will be written
     */
    public static void serialize(Object obj, OutputStream outputStream) {
        // The stream stays owned by the caller and is not closed here.
        HessianOutput hessianOut = new HessianOutput(outputStream);
        try {
        	hessianOut.writeObject(obj);
		} catch (IOException e) {
			// I/O failures are rethrown unchecked. Callers get no checked exception.
			throw new RuntimeException(e);
		}
    }

    /**
     * Serialize the given object into a byte array.
     * <p/>
     *
     * @param obj
     *            the object to convert
     * @return the serialized bytes
     */
    public static byte[] serialize(Object obj) {
        // The 512 bytes are only the initial capacity. The buffer grows as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        serialize(obj, baos);
        
        return baos.toByteArray();
    }

    /**
     * Deserialize an object from the given Hessian stream.
     * <p/>
     *
     * @param inputStream
     *            the stream from which we will read the serialized content
     * @return the deserialized object
     */
    public static Object deserialize(InputStream inputStream) {
    	// Reads one object and leaves the stream open for the caller.
    	HessianInput hessianInput = new HessianInput(inputStream);
        try {
			return hessianInput.readObject();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }

    /**
     * Deserialize an object from the given byte array.
     * <p/>
     *
     * @param objectData
     *            the serialized object
     * @return the deserialized object
     */
    public static Object deserialize(byte[] objectData) {
        return deserialize(new ByteArrayInputStream(objectData));
    }

}
