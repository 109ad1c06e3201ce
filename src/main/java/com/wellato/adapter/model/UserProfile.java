package com.wellato.adapter.model;

/**
 * The user an adapter login signed in.
 */
public class UserProfile {
}
