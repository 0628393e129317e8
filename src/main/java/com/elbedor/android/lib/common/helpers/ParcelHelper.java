/*
 * Reads and writes nullable values to an Android Parcel by writing a presence byte, 0 for null and
 * 1 for present, before the value itself. Each read method consumes that byte and reads the value
 * only when it is 1. Callers must read fields in exactly the order they wrote them. For example,
 * writeIntToParcel(5) writes byte 1 followed by int 5, while null writes only byte 0.
 */
package com.elbedor.android.lib.common.helpers;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.crashlytics.android.Crashlytics;
import com.elbedor.android.lib.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ParcelHelper {

	public static void writeLongToParcel(Parcel dest, Long val) {
		if (val == null) {
			dest.writeByte((byte)0);
		} else {
			dest.writeByte((byte)1);
			dest.writeLong(val);
		}
	}

	public static void writeIntToParcel(Parcel dest, Integer val) {
		if (val == null) {
			dest.writeByte((byte)0);
		} else {
			dest.writeByte((byte)1);
			dest.writeInt(val);
		}
	}
	
	public static void writeFloatToParcel(Parcel dest, Float val) {
		if (val == null) {
			dest.writeByte((byte)0);
		} else {
			dest.writeByte((byte)1);
			dest.writeFloat(val);
		}
	}

	public static void writeByteToParcel(Parcel dest, Byte val) {
		if (val == null) {
			dest.writeByte((byte)0);
		} else {
			dest.writeByte((byte)1);
			dest.writeByte(val);
		}
	}

	/**
	 * A non-null Boolean takes two bytes: the presence byte, then 1 for true or 0 for false.
	 */
	public static void writeBooleanToParcel(Parcel dest, Boolean val) {
		if (val == null) {
			dest.writeByte((byte)0);
		} else {
			dest.writeByte((byte)1);
			dest.writeByte(val ? (byte)1 : (byte)0);
		}
	}

	public static void writeStringToParcel(Parcel dest, String val) {
		if (val == null) {
			dest.writeByte((byte)0);
		} else {
			dest.writeByte((byte)1);
			dest.writeString(val);
		}
	}

	public static void writeParcelableToParcel(Parcel dest, Parcelable val, int flags) {
		if (val == null) {
			dest.writeByte((byte)0);
		} else {
			dest.writeByte((byte)1);
			dest.writeParcelable(val, flags);
		}
	}

	public static void writeSerializableToParcel(Parcel dest, Serializable val) {
		if (val == null) {
			dest.writeByte((byte)0);
		} else {
			dest.writeByte((byte)1);
			dest.writeSerializable(val);
		}
	}

	public static <T extends Parcelable> void writeListToParcel(Parcel dest, List<T> list) {
		if (list != null) {
			dest.writeByte((byte)1);
			dest.writeList(list);
		} else {
			dest.writeByte((byte)0);
		}
	}
	
	/**
	 * Enum values are written by name, so readEnumListFromParcel rebuilds them with Enum.valueOf.
	 * A name that the enum no longer declares makes that call throw IllegalArgumentException,
	 * which is not caught there.
	 */
	public static <T extends Enum<T>> void writeEnumListToParcel(Parcel dest, List<T> list) {
		if (list != null) {
			dest.writeByte((byte)1);
			List<String> stringList = new ArrayList<>();
			for (T item : list) {
				stringList.add(item.name());
			}
			dest.writeList(stringList);
		} else {
			dest.writeByte((byte)0);
		}
	}

	public static String readStringFromParcel(Parcel dest) {
		if (dest.readByte() == (byte)1) {
			return dest.readString();
		} else {
			return null;
		}
	}

	public static Long readLongFromParcel(Parcel dest) {
		if (dest.readByte() == (byte)1) {
			return dest.readLong();
		} else {
			return null;
		}
	}

	public static Integer readIntFromParcel(Parcel dest) {
		if (dest.readByte() == (byte)1) {
			return dest.readInt();
		} else {
			return null;
		}
	}

	public static Float readFloatFromParcel(Parcel dest) {
		if (dest.readByte() == (byte)1) {
			return dest.readFloat();
		} else {
			return null;
		}
	}

	public static Byte readByteFromParcel(Parcel dest) {
		if (dest.readByte() == (byte)1) {
			return dest.readByte();
		} else {
			return null;
		}
	}

	public static Boolean readBooleanFromParcel(Parcel dest) {
		if (dest.readByte() == (byte)1) {
			return dest.readByte() == (byte)1;
		} else {
			return null;
		}
	}

	/**
	 * On a BadParcelableException the presence byte has already been consumed, and the failure is
	 * logged and reported before null is returned. Callers get null both for a stored null and for
	 * a failed read.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Parcelable> T readParcelableFromParcel(Parcel dest, ClassLoader classloader) {
		if (dest.readByte() == (byte)1) {
            try {
                return dest.readParcelable(classloader);
            } catch (BadParcelableException e) {
                Logger.e("ParcelHelpler.readParcelableFromParcel", e);
                Crashlytics.logException(e);
            }
		}

		return null;
	}

	public static Serializable readSerializableFromParcel(Parcel dest) {
		if (dest.readByte() == (byte)1) {
			return dest.readSerializable();
		} else {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Parcelable> List<T> readListFromParcel(Parcel dest, ClassLoader classLoader) {
		if (dest.readByte() == (byte)1) {
            try {
                List<T> list = new ArrayList<>();
                dest.readList(list, classLoader);
                return list;
            } catch (BadParcelableException e) {
                Logger.e("ParcelHelpler.readListFromParcel", e);
                Crashlytics.logException(e);
            }

		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Enum<T>> List<T> readEnumListFromParcel(Parcel dest, Class<T> enumType, ClassLoader classLoader) {
		if (dest.readByte() == (byte)1) {
            try {

                List<T> list = new ArrayList<>();
                List<String> stringList = new ArrayList<>();
                dest.readList(stringList, classLoader);
                for (String item : stringList) {
                    list.add(Enum.valueOf(enumType, item));
                }
                return list;
            } catch (BadParcelableException e) {
                Logger.e("ParcelHelpler.readEnumListFromParcel", e);
                Crashlytics.logException(e);
            }

		}
		return null;
	}
	
	
}
