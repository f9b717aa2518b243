package com.qualario.pigame;

import java.nio.ByteBuffer;

class PiMisc {
    public static void WriteString(ByteBuffer buf, String str){
    	if(str == null)
    	{
	    	buf.putInt(1);
	    	byte zero = 0;
	        buf.put(zero);
    	}
    	else
    	{
	    	// The length prefix counts the encoded bytes and the terminating zero, e.g. "abc" writes
	    	// 4 then a, b, c, 0, and "Zoë" writes 5 then Z, o, the two bytes of ë, 0.
	    	byte[] bytes = str.getBytes();
	    	buf.putInt(bytes.length + 1);
	        buf.put(bytes);
	        byte zero = 0;
	        buf.put(zero);
    	}
    }
}
