package com.galvarex.adapter3.vcloud.collector;

/**
 * Collector contract: collect() takes no arguments and returns nothing, so results go through side
 * effects.
 */
public interface IDataCollector {
	
	/**
	 * This is the entry point for the data collected by the collectors
	 */
	public abstract void collect();
}
