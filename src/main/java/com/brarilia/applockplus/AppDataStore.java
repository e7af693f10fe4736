/*
 * Contract for a holder of one LockRule that can reload it and persist it.
 */
package com.brarilia.applockplus;

import com.brarilia.applockplus.data.LockRule;

public interface AppDataStore {
	
	LockRule getData();
	
	void refresh();
	
	void save();
}
