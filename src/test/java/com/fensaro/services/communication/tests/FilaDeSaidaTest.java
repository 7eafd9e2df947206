package com.fensaro.services.communication.tests;

import static com.fensaro.services.communication.tests.ControladorDeTeste.identificada;
import static org.junit.Assert.assertEquals;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.ProcessoTestador;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.TratadorDeMensagens;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * E3 e E4, fila de saida: mensagens para destinos fora do ar ficam na fila (este controlador
 * nao tem servidor, com maxNumMsgEntrada=0, e por isso tambem o servico local esta' fora do ar),
 * e cada forma de removeMensagensSaida tira o que nomeia e nada mais.
 */
public class FilaDeSaidaTest
{
	@ClassRule
	public static TemporaryFolder pasta = new TemporaryFolder();

	private static ControladorDeMensagens controlador;
	private static Host host;
	/** Dois servicos em portas sem servidor e o servico local (no host acima). */
	private static Servico[] destinos;
	/** Em cada destino, uma MensagemTestIdent e uma OutraIdent. */
	private MensagemTestIdent[][] msgs;

	/** Outro tipo de mensagem identificada. */
	static class OutraIdent extends MensagemTestIdent
	{
		private static final long serialVersionUID = 1L;
	}

	@BeforeClass
	public static void inicia() throws Exception
	{
		int porta = ProcessoTestador.portaLivre();
		ControladorDeTeste.configura(pasta.getRoot(), porta, "maxNumMsgEntrada", "0",
				"maxTentativasReenvio", "100", "esperaReenvio", "600000");
		// sem tratador de erros: uma mensagem em envio quando o inicio da fila e' tirado falha com as
		// tentativas zeradas, e o tratador de erros tiraria entao a mensagem seguinte
		controlador = ControladorDeMensagens.getInstanciaControladorDeMensagens(
				new TratadorDeMensagens[] { ControladorDeTeste.IMEDIATO, ControladorDeTeste.NAO_IMEDIATO }, null);
		host = new Host("127.0.0.1");
		destinos = new Servico[] { new Servico("127.0.0.1:" + ProcessoTestador.portaLivre()),
				new Servico("127.0.0.1:" + ProcessoTestador.portaLivre()), new Servico(host, "" + porta) };
	}

	@AfterClass
	public static void finaliza()
	{
		controlador.finalizar();
	}

	private void enfileira() throws Exception
	{
		controlador.removeMensagensSaida();
		msgs = new MensagemTestIdent[destinos.length][];
		for (int i = 0; i < destinos.length; i++)
		{
			msgs[i] = new MensagemTestIdent[] { identificada("a"), new OutraIdent() };
			controlador.enviaMensagem(msgs[i][0], destinos[i]);
			controlador.enviaMensagem(msgs[i][1], destinos[i]);
		}
	}

	/** Quais das seis mensagens estao na fila de saida, "1" para cada uma, destino a destino. */
	private String naFila()
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < destinos.length; i++)
		{
			for (MensagemTestIdent m : msgs[i])
				s.append(controlador.isMensagemNaFilaDeSaida(destinos[i], m.getClass(), m.getChave()) ? '1' : '0');
			s.append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void mensagensParaDestinoForaDoArFicamNaFila() throws Exception
	{
		enfileira();
		assertEquals("11 11 11", naFila());
		assertEquals(6, ControladorDeMensagens.getTotalMensagensFilaSaida());
		// a chave vale so' para o seu tipo de mensagem identificada
		assertEquals(false, controlador.isMensagemNaFilaDeSaida(destinos[0], MensagemTest.class, msgs[0][0].getChave()));
	}

	@Test
	public void formasPorServico() throws Exception
	{
		enfileira();
		controlador.removeMensagensSaida(destinos[0], OutraIdent.class);
		assertEquals("10 11 11", naFila());
		controlador.removeMensagensSaida(destinos[0]);
		assertEquals("00 11 11", naFila());
		controlador.removeMensagensSaida(new Servico[] { destinos[1] }, MensagemTestIdent.class);
		assertEquals("00 01 11", naFila());
		controlador.removeMensagensSaida(new Servico[] { destinos[1] });
		assertEquals("00 00 11", naFila());
	}

	@Test
	public void formasPorHostETodas() throws Exception
	{
		enfileira();
		controlador.removeMensagensSaida(host, OutraIdent.class);
		assertEquals("11 11 10", naFila());
		controlador.removeMensagensSaida(host);
		assertEquals("11 11 00", naFila());

		enfileira();
		controlador.removeMensagensSaida(new Host[] { host }, MensagemTestIdent.class);
		assertEquals("11 11 01", naFila());
		controlador.removeMensagensSaida(new Host[] { host });
		assertEquals("11 11 00", naFila());

		controlador.removeMensagensSaida();
		assertEquals("00 00 00", naFila());
		assertEquals(0, ControladorDeMensagens.getTotalMensagensFilaSaida());
	}
}
