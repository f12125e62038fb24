/*
 * Customizes Hessian serialization. UUIDs travel as their string form and are parsed back on read.
 * Three known exception types are written as themselves, and every other throwable is logged and
 * replaced by a RemotingException. Any other class falls through to the default SerializerFactory
 * behaviour.
 */
package com.welremex.quickbuild;

import com.caucho.hessian.io.AbstractDeserializer;
import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.AbstractSerializer;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.JavaSerializer;
import com.caucho.hessian.io.Serializer;
import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.io.ThrowableSerializer;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemotingSerializerFactory extends SerializerFactory {

	private static final Logger logger = LoggerFactory.getLogger(RemotingSerializerFactory.class);
	
	@Override
	public Serializer getSerializer(Class clazz) throws HessianProtocolException {
		if (clazz == UUID.class) {
			return new AbstractSerializer() {
				public void writeObject(Object obj, AbstractHessianOutput out) throws IOException {
					// Pairs with the UUID branch of getDeserializer, which reads this string back
					// through UUID.fromString.
					out.writeString(obj.toString());
				}
			};
		} else if (RemotingException.class.isAssignableFrom(clazz) 
				|| AuthenticationException.class.isAssignableFrom(clazz)
				|| AccessDeniedException.class.isAssignableFrom(clazz)) {
			// isAssignableFrom also matches subclasses, so subtypes of these three exceptions keep
			// their own class on the wire.
			return new ThrowableSerializer(clazz, clazz.getClassLoader());
		} else if (Throwable.class.isAssignableFrom(clazz)) {
			/*
			 * Any other throwable is logged and sent as a RemotingException through a plain JavaSerializer
			 */
			return new JavaSerializer(RemotingException.class) {
				@Override
				public void writeObject(Object obj, AbstractHessianOutput out) throws IOException {
					Throwable throwable = (Throwable) obj;
					logger.error("Error invoking hessian method.", throwable);
					// Only the message and stack trace are copied; the original class and cause
					// are dropped, so the receiver always sees a RemotingException.
					RemotingException remoteException = new RemotingException(throwable.getMessage());
					remoteException.setStackTrace(throwable.getStackTrace());
					super.writeObject(remoteException, out);
				}
			};
		} else {
			return super.getSerializer(clazz);
		}
	}

	@Override
	public Deserializer getDeserializer(Class clazz) throws HessianProtocolException {
		if (clazz == UUID.class) {
			return new AbstractDeserializer() {
				public Object readObject(AbstractHessianInput in) throws IOException {
					// Expects the string form written by the UUID serializer; a malformed string
					// makes UUID.fromString throw IllegalArgumentException.
					return UUID.fromString(in.readString());
				}
			};
		} else {
			return super.getDeserializer(clazz);
		}
	}

}
