package com.obdeza.Entities;

/**
 * A row of the colors table; it has the same members as every other item.
 */
public class Color extends Item {
}
