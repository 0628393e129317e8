package com.algolia.search;

/**
 * Small class helping us to test the serialization/deserialization
 *
 */
public class UTHelper {
	
	/**
	 * Builds a Deserializer over a Serializer's result, for checking serialization round trips.
	 */
	public static Deserializer buildDeserializer(Serializer s, final int classVersion)
	{
		return new Deserializer(s.getResult(), classVersion);
	}
	
	/**
	 * The class version is passed to the Serializer's constructor.
	 */
	public static Serializer buildSerializer(final int classVersion)
	{
		return new Serializer(classVersion);
	}
}
