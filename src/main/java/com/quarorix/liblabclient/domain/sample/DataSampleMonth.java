/*
 * Month-level period; all its state and behaviour come from DataSampleClusterElem.
 */
package com.quarorix.liblabclient.domain.sample;

@Deprecated
public class DataSampleMonth extends DataSampleClusterElem {}
