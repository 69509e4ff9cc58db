/*
 * Declares a class with no fields or methods, so its instances hold no state.
 */
package com.dordedor.twofactor.core.dtolayer.dtos;

public class DirectoryDTO {
}
