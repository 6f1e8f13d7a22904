/*
 * Explicit intent to the given class, with FLAG_ACTIVITY_NEW_TASK added when it is constructed.
 */
package com.telmevel.queerifree;

import android.content.Context;
import android.content.Intent;

class myIntentClass extends Intent{
	
	myIntentClass(Context myContext, Class<?> myClass){
		
		super(myContext, myClass);
		addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
	}
	
}
