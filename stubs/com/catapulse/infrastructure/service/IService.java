/*
 * Stand-in for the Catapulse infrastructure types that the membership services and the project service share,
 * which cannot be had here. See README.md.
 */
package com.catapulse.infrastructure.service;

/**
 * Marker type of a service.
 */
public interface IService {
}
