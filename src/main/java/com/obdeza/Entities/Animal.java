package com.obdeza.Entities;

/**
 * A row of the animals table; it has the same members as every other item.
 */
public class Animal extends Item {
}
