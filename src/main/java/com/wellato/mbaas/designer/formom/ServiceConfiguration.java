/*
 * Holds account API settings as plain strings: a base URL plus a consumer key and secret. There is
 * no validation and no defaults, and SessionState carries one as a field.
 */
package com.wellato.mbaas.designer.formom;

public class ServiceConfiguration {

    private String accountApiBaseUrl;
    private String accountConsumerKey;
    private String accountConsumerSecret;

    public String getAccountApiBaseUrl(){
        return accountApiBaseUrl;
    }
    public void setAccountApiBaseUrl(String value){
        accountApiBaseUrl=value;      
    }
    public String getAccountConsumerKey(){
        return accountConsumerKey;
    }
    public void setAccountConsumerKey(String value){
        accountConsumerKey=value;      
    }
    public String getAccountConsumerSecret(){
        return accountConsumerSecret;
    }
    public void setAccountConsumerSecret(String value){
        accountConsumerSecret=value;      
    }
	
}
