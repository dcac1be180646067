/*
 * Loads a built plugin jar into a mocked Bukkit server, then drives it as a mocked player by
 * dispatching commands and firing events. Each test checks which inventories the player is shown
 * and which files appear on disk. The server, command map and plugin manager are static and set up
 * once for the whole class. Each test gets a fresh player named Steve and starts with no saved
 * file.
 */
package we.ac.backback;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;

import org.bukkit.*;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.inventory.*;
import org.bukkit.entity.Player;
import org.bukkit.event.block.*;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.*;
import org.mockito.ArgumentCaptor;

public class BackBackIT {
	static Server server = mock(Server.class);
	static SimpleCommandMap commands = new SimpleCommandMap(server);
	static PluginManager plugins = new SimplePluginManager(server, commands);
	Player player = mock(Player.class);
	File saved = new File("BBs/Steve.yml");

	@BeforeClass
	public static void load() throws Exception{
		// Bootstraps the server's item and block registries, which the craft item classes need
		// before any stack or meta is built.
		net.minecraft.server.v1_8_R3.DispenserRegistry.c();
		when(server.getLogger()).thenReturn(java.util.logging.Logger.getGlobal());
		when(server.getPluginManager()).thenReturn(plugins);
		when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
		// Answers with a real custom inventory so the plugin's inventories keep their holder,
		// size, title and contents.
		when(server.createInventory(any(), anyInt(), anyString())).thenAnswer(a -> new CraftInventoryCustom(a.getArgument(0), (Integer) a.getArgument(1), (String) a.getArgument(2)));
		Bukkit.setServer(server);
		plugins.registerInterface(JavaPluginLoader.class);
		// The jar at this path must already exist before the class runs.
		plugins.enablePlugin(plugins.loadPlugin(new File("target/backback-1.0.jar")));
	}
	@Before
	public void steve(){
		when(player.getName()).thenReturn("Steve");
		// Removes any save left by an earlier test, so every test starts without a stored
		// backpack.
		saved.delete();
	}
	Inventory opened(int times){
		ArgumentCaptor<Inventory> c = ArgumentCaptor.forClass(Inventory.class);
		// The count covers every open since this test's player mock was made, so callers pass the
		// running total; getValue returns the latest capture.
		verify(player, times(times)).openInventory(c.capture());
		return c.getValue();
	}
	void close(Inventory i){
		InventoryView v = mock(InventoryView.class);
		when(v.getTopInventory()).thenReturn(i);
		plugins.callEvent(new InventoryCloseEvent(v));
	}
	ItemStack chest(String name){
		ItemStack s = new ItemStack(Material.CHEST);
		ItemMeta m = s.getItemMeta();
		m.setDisplayName(name);
		s.setItemMeta(m);
		return s;
	}

	@Test
	public void createOpensAndSavesAnEmptyBackpack(){
		commands.dispatch(player, "bb create");
		Inventory i = opened(1);
		assertEquals("Steve", i.getTitle());
		assertArrayEquals(new ItemStack[54], i.getContents());
		assertTrue(saved.isFile());
	}
	@Test
	public void openRestoresTheClosedBackpack(){
		commands.dispatch(player, "bb open");
		// Opening before any create still shows an empty 54-slot inventory.
		assertArrayEquals(new ItemStack[54], opened(1).getContents());
		commands.dispatch(player, "bb create");
		Inventory i = opened(2);
		i.setItem(7, new ItemStack(Material.DIAMOND, 5));
		close(i);
		commands.dispatch(player, "bb open");
		Inventory back = opened(3);
		// A new inventory object carrying the same item shows that the contents came back from
		// saved data.
		assertNotSame(i, back);
		assertEquals(new ItemStack(Material.DIAMOND, 5), back.getItem(7));
		commands.dispatch(player, "bb create");
		assertEquals(new ItemStack(Material.DIAMOND, 5), opened(4).getItem(7));
	}
	@Test
	public void usageOnlyForMissingOrUnknownWord(){
		commands.dispatch(player, "bb create");
		commands.dispatch(player, "bb open");
		verify(player, never()).sendMessage(anyString());
		commands.dispatch(player, "bb");
		commands.dispatch(player, "bb frob");
		verify(player, times(2)).sendMessage("/bb <create|open>");
	}
	@Test
	public void onlyTheBackPackChestOpensIt(){
		commands.dispatch(player, "bb create");
		plugins.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, chest(ChatColor.BLUE + "BackPack"), null, null));
		opened(2);
		// A plain name without the blue prefix leaves the open count at 2.
		plugins.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, chest("BackPack"), null, null));
		opened(2);
	}
	@Test
	public void backPackChestCannotBePlaced(){
		BlockPlaceEvent e = new BlockPlaceEvent(null, null, null, chest(ChatColor.BLUE + "BackPack"), player, true);
		plugins.callEvent(e);
		assertTrue(e.isCancelled());
	}
	@Test
	public void heldOrEscapingInventoriesAreNotSaved(){
		// One inventory has a player as holder and the other a title with a parent path; neither
		// may write a file.
		close(server.createInventory(player, 54, "Steve"));
		assertFalse(saved.exists());
		close(server.createInventory(null, 54, "../evil"));
		assertFalse(new File("evil.yml").exists());
	}
}
