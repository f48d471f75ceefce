/*
 * Singleton that maps relative kinds to numeric type ids through parallel arrays, where position i
 * pairs rTypes[i] with rTypeIds[i].
 */
package com.solneto.schoolfamily.user;

public class RelativeManager
{

private static RelativeManager instance;
private String[] rTypes = {"爸爸","妈妈","爷爷","奶奶","姥姥","姥爷","其他"};
private int[]rTypeIds = {1,2,3,4,5,6,7};

private RelativeManager()
{
	
}

public static RelativeManager getInstance()
{
	if(instance == null)
		instance = new RelativeManager();
	return instance;
}

public String getRelativeName(int pos)
{
	return rTypes[pos];
}

public String[] getRelativeTypes()
{
	return rTypes;
}

public int getRelativeTypeId(int pos)
{
	return rTypeIds[pos];
}

/**
 * An unknown id returns position 0, the same as id 1. The position getters throw on an
 * out-of-range index.
 */
public int getRelativePos(int id)
{
	for(int i = 0; i< rTypeIds.length; i++)
		if(rTypeIds[i] == id)
			return i;
	
	return 0;
}
}
