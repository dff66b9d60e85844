package kd.fi.er.business.tripstd.service;

/**
 * 差旅标准控制服务
 */
public interface IErTripStdControlService {
}
