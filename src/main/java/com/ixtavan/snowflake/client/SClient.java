/*
 * Contract for fetching a batch of Long values or one value.
 */
package com.ixtavan.snowflake.client;

import java.util.List;

public interface SClient {
    
    public List<Long> get(int num) ;
    public Long getOne();
}
