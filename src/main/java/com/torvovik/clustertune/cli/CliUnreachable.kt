package com.torvovik.clustertune.cli

/** ClusterTune could not be reached, did not answer in time, or gave no readable reply. */
internal class CliUnreachable(message: String) : Exception(message)
