/*
 * Marks a many-to-one relationship; all of its fields come from Relationship.
 */
package com.wellato.sync.syncconfig;

public class ManyToOne extends Relationship {
}
