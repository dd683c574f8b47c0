package com.obdeza.Entities;

/**
 * A row of the fruits table; it has the same members as every other item.
 */
public class Fruit extends Item {
}
