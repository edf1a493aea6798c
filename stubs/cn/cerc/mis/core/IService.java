// Stand-in for the summer framework's service mark (cn.cerc.mis.core.IService): a service whose functions take the
// handle and the data in, and answer the data out (see ServiceSign).
package cn.cerc.mis.core;

public interface IService {
}
