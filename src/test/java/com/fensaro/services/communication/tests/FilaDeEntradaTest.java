package com.fensaro.services.communication.tests;

import static com.fensaro.services.communication.tests.ControladorDeTeste.identificada;
import static com.fensaro.services.communication.tests.ControladorDeTeste.mensagem;
import static com.fensaro.services.communication.tests.ControladorDeTeste.remoto;
import static com.fensaro.services.communication.tests.ControladorDeTeste.servicoRemoto;
import static org.junit.Assert.assertEquals;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * E3 e E4, fila de entrada: com o tratador nao imediato ocupado, as mensagens recebidas ficam
 * nas filas de entrada (uma por origem: este processo e um TestadorMessaging em outra JVM, que
 * responde a cada mensagem), e cada forma de removeMensagensEntrada tira o que nomeia e nada mais.
 */
public class FilaDeEntradaTest
{
	@ClassRule
	public static TemporaryFolder pasta = new TemporaryFolder();

	private static ControladorDeMensagens controlador;
	private static Servico local;
	private static Host host;
	private MensagemTestIdent[] msgs;

	@BeforeClass
	public static void inicia() throws Exception
	{
		int porta = ControladorDeTeste.iniciaComRemoto(pasta);
		ControladorDeTeste.ocupado = true;
		controlador = ControladorDeTeste.controlador();
		host = new Host("127.0.0.1");
		local = new Servico(host, "" + porta);
	}

	@AfterClass
	public static void finaliza()
	{
		controlador.finalizar();
		remoto.encerra();
	}

	/**
	 * Poe na fila de entrada de origem local uma MensagemTestIdent e uma OutraIdent e, se pedido,
	 * na de origem remota a resposta do TestadorMessaging; espera o total dado nas filas.
	 */
	private void recebe(boolean doRemoto, int total) throws Exception
	{
		msgs = new MensagemTestIdent[] { identificada("a"), new FilaDeSaidaTest.OutraIdent() };
		controlador.enviaMensagem(msgs[0], local);
		controlador.enviaMensagem(msgs[1], local);
		if (doRemoto) controlador.enviaMensagem(mensagem("r"), servicoRemoto);
		for (int i = 0; i < 600 && !(naFila().equals("11") && ControladorDeMensagens.getTotalMensagensFilaEntrada() == total); i++)
			Thread.sleep(100);
		assertEquals("11", naFila());
		assertEquals(total, ControladorDeMensagens.getTotalMensagensFilaEntrada());
	}

	private String naFila()
	{
		String s = "";
		for (MensagemTestIdent m : msgs)
			s += controlador.isMensagemNaFilaDeEntrada(local, m.getClass(), m.getChave()) ? '1' : '0';
		return s;
	}

	@Test
	public void formasPorServico() throws Exception
	{
		recebe(true, 3);
		controlador.removeMensagensEntrada(local, FilaDeSaidaTest.OutraIdent.class);
		assertEquals("10", naFila());
		controlador.removeMensagensEntrada(new Servico[] { local }, MensagemTestIdent.class);
		assertEquals("00", naFila());
		// a fila de origem remota continua com a sua mensagem
		assertEquals(1, ControladorDeMensagens.getTotalMensagensFilaEntrada());
		controlador.removeMensagensEntrada(new Servico[] { servicoRemoto });
		assertEquals(0, ControladorDeMensagens.getTotalMensagensFilaEntrada());
	}

	@Test
	public void formasPorHost() throws Exception
	{
		recebe(true, 3);
		controlador.removeMensagensEntrada(host, FilaDeSaidaTest.OutraIdent.class);
		assertEquals("10", naFila());
		controlador.removeMensagensEntrada(new Host[] { host }, MensagemTestIdent.class);
		assertEquals("00", naFila());
		assertEquals(1, ControladorDeMensagens.getTotalMensagensFilaEntrada());
		controlador.removeMensagensEntrada(new Servico[] { servicoRemoto }, MensagemTest.class);
		assertEquals(0, ControladorDeMensagens.getTotalMensagensFilaEntrada());
	}

	@Test
	public void filaInteiraETodas() throws Exception
	{
		recebe(true, 3);
		controlador.removeMensagensEntrada(local);
		assertEquals("00", naFila());
		assertEquals(1, ControladorDeMensagens.getTotalMensagensFilaEntrada());
		recebe(false, 3); // a mensagem de origem remota continua na fila
		controlador.removeMensagensEntrada();
		assertEquals("00", naFila());
		assertEquals(0, ControladorDeMensagens.getTotalMensagensFilaEntrada());
	}
}
