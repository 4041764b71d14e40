/*
 * Wraps start, stop and restart of the platform singleton in BusinessInvokeResult objects,
 * deciding from the current platform state. Stop and restart poll every two seconds while a
 * startup is in progress and shut down only after it finishes.
 */
package dorvizo.pi3000.framework.platform;

import dorvizo.pi3000.framework.data.ConnectionPoolManager;
import dorvizo.pi3000.framework.service.BusinessInvokeResult;

public class PlatformController {
	public static PlatformController getInstance() {
		return (PlatformController) SingletonObjectFactory.getInstance(PlatformController.class);
	}

	public BusinessInvokeResult start() {
		BusinessInvokeResult result = new BusinessInvokeResult();
		PlatformState state = Platform.getPlatform().getPlatformState();
		result.setSuccessful(true);
		// A platform that is already activating or activated reports success without doing
		// anything; FAILED and STANDBY both allow a start.
		if (!(state == PlatformState.ACTIVATING || state == PlatformState.ACTIVATED)) {
			if (Platform.getPlatform().getConfig().isConfiged()) {
				Platform.getPlatform().startup();
				if (Platform.getPlatform().getPlatformState() == PlatformState.ACTIVATED)
					result.setSuccessful(true);
				else {
					// 启动失败
					result.setResultValue(Platform.getPlatform().getFailReason());
					result.setSuccessful(false);
				}
			} else {
				result.setResultHint("没有配置或配置无效!");
				result.setSuccessful(false);
			}
		}
		return result;
	}

	public BusinessInvokeResult stop() {
		BusinessInvokeResult result = new BusinessInvokeResult();
		result.setSuccessful(true);
		PlatformState state = Platform.getPlatform().getPlatformState();
		// STANDBY and FAILED are left as they are and reported as successful.
		if (state != PlatformState.STANDBY) {
			if (state == PlatformState.ACTIVATED) {
				Platform.getPlatform().shutdown();
			} else if (state == PlatformState.ACTIVATING) {
				try {
					// 等待启动过程结束后再关闭
					while (Platform.getPlatform().getPlatformState() == PlatformState.ACTIVATING)
						Thread.sleep(2000);
					Platform.getPlatform().shutdown();
					// Closes connection pools again after the shutdown that follows the wait.
					ConnectionPoolManager.shutdown();
				} catch (Exception e) {
					result.setSuccessful(false);
					result.setResultHint("停止服务失败：" + e.getMessage());
				}
			}
		}
		// The status text is set only on success, so a failed stop carries just the hint.
		if(result.isSuccessful())
			result.setResultValue("服务状态："+Platform.getPlatform().getPlatformState().name());
		return result;
	}
	
	public BusinessInvokeResult restart() {
		BusinessInvokeResult result = new BusinessInvokeResult();
		result.setSuccessful(true);

		PlatformState state = Platform.getPlatform().getPlatformState();
		// FAILED matches none of these branches, so restart only reports the status.
		if (state == PlatformState.STANDBY) {
			if (Platform.getPlatform().getConfig().isConfiged()) {
				Platform.getPlatform().startup();
			} else {
				result.setSuccessful(false);
				result.setResultHint("没有配置服务，无法重启");
			}
		} else if (state == PlatformState.ACTIVATED){
			Platform.getPlatform().shutdown();
			Platform.getPlatform().startup();
		} else if (state == PlatformState.ACTIVATING) {
			try {
				while (Platform.getPlatform().getPlatformState() == PlatformState.ACTIVATING)
					Thread.sleep(2000);
				Platform.getPlatform().shutdown();
				Platform.getPlatform().startup();
			} catch (Exception e) {
				result.setSuccessful(false);
				result.setResultHint("重启服务失败：" + e.getMessage());
			}
		}
		result.setResultValue("服务状态："+Platform.getPlatform().getPlatformState().name());
		return result;
	}
}
