package com.wellato.adapter.model;

/**
 * A back-end entity that an adapter makes from its metadata.
 */
public class Entity {
}
