package dorvizo.pi3000.framework.service;

/**
 * 服务接口标记
 *
 */
public interface IService {
}
