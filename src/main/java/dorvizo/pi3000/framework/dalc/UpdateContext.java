/*
 * Per-thread switches for entity updates, held in static ThreadLocals so every UpdateContext
 * instance on one thread sees the same values. By default update stamps the modification time, and
 * forceUpdate starts false.
 */
package dorvizo.pi3000.framework.dalc;

public class UpdateContext
{
	private static ThreadLocal<Boolean> updateLastModify = new ThreadLocal<Boolean>()
	{
		@Override
		protected Boolean initialValue()
		{
			return true;
		}
	};

	private static ThreadLocal<Boolean> forceUpdate = new ThreadLocal<Boolean>()
	{
		@Override
		protected Boolean initialValue()
		{
			return false;
		}
	};

	public boolean isUpdateLastModify()
	{
		return updateLastModify.get();
	}

	public void setIsUpdateLastModifyTime(boolean isUpdateLastModify)
	{
		updateLastModify.set(isUpdateLastModify);
	}

	public boolean isForceUpdate()
	{
		return forceUpdate.get();
	}

	public void setForceUpdate(boolean p_forceUpdate)
	{
		forceUpdate.set(p_forceUpdate);
	}
}
