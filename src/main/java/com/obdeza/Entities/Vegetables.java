package com.obdeza.Entities;

/**
 * A row of the vegetables table; it has the same members as every other item.
 */
public class Vegetables extends Item {
}
