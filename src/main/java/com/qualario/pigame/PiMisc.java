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
	    	// The length prefix counts the terminating zero, e.g. "abc" writes 4 then a, b, c, 0.
	    	buf.putInt(str.length() + 1);
	        buf.put(str.getBytes(), 0, str.length());
	        byte zero = 0;
	        buf.put(zero);
    	}
    }
}
