/*
 * Declares an empty class in this package, with no declared members.
 */
package com.belvidex.model.engineer.algorithms.machinelearning;

public class MLAudioModel
{
}
