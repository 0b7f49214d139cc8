/*
 * Empty service contract that declares no methods for callers.
 */
package com.wellaria.ups.service;

public interface IKXService {
}
