package com.wellato.foundation.common.dataaccess.dto;

/**
 * A request or response of a data provider; the providers here pass it on without reading it.
 */
public class ResponseDto {
}
