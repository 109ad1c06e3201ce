/*
 * Marks a one-to-many relationship; every field is inherited from Relationship.
 */
package com.wellato.sync.syncconfig;

public class OneToMany extends Relationship {
}
