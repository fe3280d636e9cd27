// Stand-in for the app's ORM library com.orm.androrm, written from the app's calls.
package com.orm.androrm.tovo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Java serialization of objects kept in blob columns; null stays null. */
public class SerializableInterface {
	public static byte[] serialize(Object object) {
		if (object == null)
			return null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> T deserialize(byte[] data, Class<T> type) {
		if (data == null)
			return null;
		try {
			return type.cast(new ObjectInputStream(new ByteArrayInputStream(data)).readObject());
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
