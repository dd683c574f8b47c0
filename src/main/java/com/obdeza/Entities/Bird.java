package com.obdeza.Entities;

/**
 * A row of the birds table; it has the same members as every other item.
 */
public class Bird extends Item {
}
