package ru.inpas.opensdk;

/**
 * Stand-in for the Inpas open SDK's response base type, returned by ITransAPI.onResult.
 */
public class BaseResponse {
}
